import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This panel allows the user to choose which
 * lines in the spectrum he wants to use.
 */
public class LineChooser extends Vars implements ActionListener, ChangeListener {
    // Ajustable parameters.
    JSpinner  sprLineSet,
              sprSortBy;

    // Components of the window.
    JLabel  lblLineSet,
            lblSortBy;
    JButton btnAddPossibleToCurrent,
            btnRemovePossibleFromCurrent,
            btnRemoveCurrentFromCurrent;
    JList   lstPossible,
            lstCurrent;
    JScrollPane jspPossible,
                jspCurrent;

    // Reference to the parent of this panel.
    Sys parentSystem;

    // These are the possible settings for the spinners.
    String[]    lineSetName = { "All", "Outflow Major", "Outflow Minor", "FUV low", "FUV high", "FUV exc", "Doublets", "ISM"  },
                sortByName  = { "Ion", "Wavelength", "Predicted \u03A4" };

    // These are the line indexes currently listed on the list.
    int[]       possLines,
                currLines;
    double[]    possLinesIr,
                currLinesIr;

    /**
     * This is the constructor of the class.
     * @param   parent  The main system that instantiated this class.
     */
    public LineChooser( Sys parent ) {
        // Reference to the main window.
        parentSystem = parent;

        // Define the size of the window.
        final int marginSize = 3;
        final int controlHeight = 20;
        final int panelWidth = 150;
        final int panelHeight = 400;
        
        // Place components manually.
        setLayout( null );
            lblLineSet  = new JLabel( "Line Set:" );
            lblLineSet.setBounds( marginSize, marginSize, 60, controlHeight );
            add( lblLineSet );
            sprLineSet  = new JSpinner( new SpinnerListModel( lineSetName ) );
            sprLineSet.addChangeListener( this );
            sprLineSet.setBounds( marginSize+60, marginSize, panelWidth-60, controlHeight );
            add( sprLineSet );
            lblSortBy  = new JLabel( "Sort By:" );
            lblSortBy.setBounds( marginSize, 2*marginSize+controlHeight, 60, controlHeight );
            add( lblSortBy );
            sprSortBy  = new JSpinner( new SpinnerListModel( sortByName ) );
            sprSortBy.addChangeListener( this );
            sprSortBy.setBounds( marginSize+60, 2*marginSize+controlHeight, panelWidth-60, controlHeight );
            add( sprSortBy );
            lstPossible = new JList();
            jspPossible = new JScrollPane( lstPossible, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
            // With the sizes above, this list starts at y=49 and is 400-18-80 = 302 high. It ends
            // at 351, just before the Add button at 354 and the Remove button at 377.
            jspPossible.setBounds( marginSize, 3*marginSize+2*controlHeight, panelWidth, panelHeight-6*marginSize-4*controlHeight );
            add( jspPossible );
            btnAddPossibleToCurrent  = new JButton( "Add \u21E8" );
            btnAddPossibleToCurrent.addActionListener( this );
            btnAddPossibleToCurrent.setBounds( marginSize, panelHeight-2*marginSize-2*controlHeight, panelWidth, controlHeight );
            add( btnAddPossibleToCurrent );
            btnRemovePossibleFromCurrent  = new JButton( "Remove \u21E6" );
            btnRemovePossibleFromCurrent.addActionListener( this );
            btnRemovePossibleFromCurrent.setBounds( marginSize, panelHeight-marginSize-controlHeight, panelWidth, controlHeight );
            add( btnRemovePossibleFromCurrent );
            lstCurrent = new JList();
            jspCurrent = new JScrollPane( lstCurrent, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
            // The right column starts at x = 2*3+150 = 156. It is 400-6-20 = 374 high, so it ends
            // at y=377, where its Remove button begins.
            jspCurrent.setBounds( 2*marginSize+panelWidth, marginSize, panelWidth, panelHeight-2*marginSize-controlHeight );
            add( jspCurrent );
            btnRemoveCurrentFromCurrent  = new JButton( "Remove \u21E6" );
            btnRemoveCurrentFromCurrent.addActionListener( this );
            btnRemoveCurrentFromCurrent.setBounds( 2*marginSize+panelWidth, panelHeight-marginSize-controlHeight, panelWidth, controlHeight );
            add( btnRemoveCurrentFromCurrent );
        // The width is 3*3+2*150 = 309: three margins and two columns.
        setPreferredSize( new Dimension( 3*marginSize+2*panelWidth, panelHeight ) );

        // currLines must be non-null before sortLines reads its length. currLinesIr can stay null
        // because an empty currLines is never indexed.
        currLines = new int[0];
        // getLineSet also fills possLinesIr, so it has to run before sortLines.
        possLines = getLineSet( 0 );
        sortLines( 0 );
        lstPossible.setListData( getLineNames( possLines ) );
    }

    /**
     * This method sorts the current list of lines
     * by a certain criterion.
     * @param   sortMode    The criterion of the sorting algorithm.
     */
    public void sortLines( int sortMode ) {
        // Both lists are put in the same order by the same rule, using an O(n²) exchange sort. A
        // sortMode other than 0, 1 or 2 leaves both unchanged.
        if ( sortMode == 0 ) {
            for ( int a=0; a<possLines.length-1; a++ ) {
                // The key groups lines by element, then by ion. With elem 6 and ion 3: 7*6/2+3 =
                // 24. With elem 7 and ion 0: 8*7/2 = 28. A higher element sorts later as long as
                // its ion is at most the element value.
                int keyA = ( lineElem[possLines[a]] + 1 )*lineElem[possLines[a]]/2 + lineIon[possLines[a]];
                for ( int b=a+1; b<possLines.length; b++ ) {
                    int keyB = ( lineElem[possLines[b]] + 1 )*lineElem[possLines[b]]/2 + lineIon[possLines[b]];
                    if ( keyA > keyB ) {
                        int tmpLine = possLines[a];
                        possLines[a] = possLines[b];
                        possLines[b] = tmpLine;

                        // The Ir entry moves with its line, so possLinesIr[i] always belongs to
                        // possLines[i].
                        double tmpIr = possLinesIr[a];
                        possLinesIr[a] = possLinesIr[b];
                        possLinesIr[b] = tmpIr;

                        // keyA has to follow the line now at position a. Without this, later
                        // comparisons in the inner loop would use the key of the line that was
                        // moved away.
                        int tmpKey = keyA;
                        keyA = keyB;
                        keyB = tmpKey;
                    }
                }
            }
            for ( int a=0; a<currLines.length-1; a++ ) {
                int keyA = ( lineElem[currLines[a]] + 1 )*lineElem[currLines[a]]/2 + lineIon[currLines[a]];
                for ( int b=a+1; b<currLines.length; b++ ) {
                    int keyB = ( lineElem[currLines[b]] + 1 )*lineElem[currLines[b]]/2 + lineIon[currLines[b]];
                    if ( keyA > keyB ) {
                        int tmpLine = currLines[a];
                        currLines[a] = currLines[b];
                        currLines[b] = tmpLine;

                        double tmpIr = currLinesIr[a];
                        currLinesIr[a] = currLinesIr[b];
                        currLinesIr[b] = tmpIr;

                        int tmpKey = keyA;
                        keyA = keyB;
                        keyB = tmpKey;
                    }
                }
            }
        } else if ( sortMode == 1 ) {
            for ( int a=0; a<possLines.length-1; a++ ) {
                for ( int b=a+1; b<possLines.length; b++ ) {
                    // This sorts by wavelength in descending order: the larger value is moved to
                    // the front.
                    if ( lineWave[possLines[a]] < lineWave[possLines[b]] ) {
                        int tmpLine = possLines[a];
                        possLines[a] = possLines[b];
                        possLines[b] = tmpLine;

                        double tmpIr = possLinesIr[a];
                        possLinesIr[a] = possLinesIr[b];
                        possLinesIr[b] = tmpIr;
                    }
                }
            }
            for ( int a=0; a<currLines.length-1; a++ ) {
                for ( int b=a+1; b<currLines.length; b++ ) {
                    if ( lineWave[currLines[a]] < lineWave[currLines[b]] ) {
                        int tmpLine = currLines[a];
                        currLines[a] = currLines[b];
                        currLines[b] = tmpLine;

                        double tmpIr = currLinesIr[a];
                        currLinesIr[a] = currLinesIr[b];
                        currLinesIr[b] = tmpIr;
                    }
                }
            }
        } else if ( sortMode == 2 ) {
            for ( int a=0; a<possLines.length-1; a++ ) {
                for ( int b=a+1; b<possLines.length; b++ ) {
                    // This sorts by predicted value in descending order. It is only correct if the
                    // Ir arrays were recomputed for the current line arrays.
                    if ( possLinesIr[a] < possLinesIr[b] ) {
                        int tmpLine = possLines[a];
                        possLines[a] = possLines[b];
                        possLines[b] = tmpLine;

                        double tmpIr = possLinesIr[a];
                        possLinesIr[a] = possLinesIr[b];
                        possLinesIr[b] = tmpIr;
                    }
                }
            }
            for ( int a=0; a<currLines.length-1; a++ ) {
                for ( int b=a+1; b<currLines.length; b++ ) {
                    if ( currLinesIr[a] < currLinesIr[b] ) {
                        int tmpLine = currLines[a];
                        currLines[a] = currLines[b];
                        currLines[b] = tmpLine;

                        double tmpIr = currLinesIr[a];
                        currLinesIr[a] = currLinesIr[b];
                        currLinesIr[b] = tmpIr;
                    }
                }
            }
        }
    }

    /**
     * This method selects one of the predefined line sets.
     * @param   setIndex    Index of the line set.
     * @return              The list of line indexes corresponding to that set.
     */
    public int[] getLineSet( int setIndex ) {
        if ( setIndex == 0 ) {
            int[] allLines = new int[lineElem.length];
            for ( int a=0; a<allLines.length; a++ ) {
                allLines[a] = a;
            }
            // Side effect: possLinesIr is replaced here, which keeps it parallel to the array
            // returned.
            possLinesIr = parentSystem.predictIr( allLines );
            return allLines;
        } else {
            int[] selectedLines = new int[lineSetCount[setIndex-1]];
            int sel = 0;
            for ( int a=0; a<lineElem.length; a++ ) {
                if ( lineSet[a][setIndex-1] ) {
                    selectedLines[sel] = a;
                    sel++;
                }
            }
            possLinesIr = parentSystem.predictIr( selectedLines );
            return selectedLines;
        }
    }

    /**
     * This method creates list of descriptive names for
     * the given lines.
     * @param   lineIndices List of line indexes.
     * @return  An array of names for the lines.
     */
    public String[] getLineNames( int[] lineIndices ) {
        String[] lineNames = new String[lineIndices.length];
        for ( int a=0; a<lineIndices.length; a++ ) {
            // Each name is the element name, the ion as a roman numeral, "*" when lineExc is set,
            // and the wavelength to three decimals. The decimal separator follows the default
            // locale.
            lineNames[a] = elemName[lineElem[lineIndices[a]]] + " " +
                            romanNumerals[lineIon[lineIndices[a]]] +
                            (lineExc[lineIndices[a]] ? "*" : "") +
                            String.format( " %1$.3f", lineWave[lineIndices[a]] );
            
        }
        return lineNames;
    }

    /**
     * This method reacts to GUI events from the spinner
     * controls, changing the contents of the other widgets
     * accordingly.
     * @param   event   Data of the GUI event.
     */
    @Override
    public void stateChanged( ChangeEvent event ) {
        if ( event.getSource().equals( sprLineSet ) ) {
            int setIndex = 0;
            // There is no break, so the last matching name wins. If nothing matches, index 0 is
            // used.
            for ( int a=0; a<lineSetName.length; a++ ) {
                if ( sprLineSet.getValue().equals( lineSetName[a] ) ) {
                    setIndex = a;
                }
            }
            // possLinesIr is replaced at the same time, so it stays aligned with the new
            // possLines.
            possLines = getLineSet( setIndex );

            int sortIndex = 0;
            for ( int a=0; a<sortByName.length; a++ ) {
                if ( sprSortBy.getValue().equals( sortByName[a] ) ) {
                    sortIndex = a;
                }
            }
            sortLines( sortIndex );
            lstPossible.setListData( getLineNames( possLines ) );
        } else if ( event.getSource().equals( sprSortBy ) ) {
            int sortIndex = 0;
            for ( int a=0; a<sortByName.length; a++ ) {
                if ( sprSortBy.getValue().equals( sortByName[a] ) ) {
                    sortIndex = a;
                }
            }
            sortLines( sortIndex );
            lstPossible.setListData( getLineNames( possLines ) );
            // Both lists are refreshed here because sortLines reordered both.
            lstCurrent.setListData( getLineNames( currLines ) );
        }
    }

    /**
     * This method reacts to GUI events from the button
     * controls, changing the contents of the other widgets
     * accordingly.
     * @param   event   Data of the GUI event.
     */
    @Override
    public void actionPerformed( ActionEvent event ) {
        if ( event.getSource().equals( btnAddPossibleToCurrent ) ) {
            int[] selectedIndices = lstPossible.getSelectedIndices();
            
            // Add the selected lines to the list of currently selected lines.
            Vector tmpCurrent = new Vector();
            for ( int a=0; a<currLines.length; a++ ) {
                tmpCurrent.add( currLines[a] );
            }
            for ( int a=0; a<selectedIndices.length; a++ ) {
                // contains compares the boxed Integer by value, so a line that is already current
                // is not added again.
                if ( !tmpCurrent.contains( possLines[selectedIndices[a]] ) ) {
                    tmpCurrent.add( possLines[selectedIndices[a]] );
                }
            }
            currLines = new int[tmpCurrent.size()];
            for ( int a=0; a<tmpCurrent.size(); a++ ) {
                // The raw Vector holds Integer objects; the cast unboxes them.
                currLines[a] = (int) tmpCurrent.get( a );
            }

            // Update the predicted values of the lines.
            currLinesIr = parentSystem.predictIr( currLines );

            // Make the list of lines ordered again.
            int sortIndex = 0;
            for ( int a=0; a<sortByName.length; a++ ) {
                if ( sprSortBy.getValue().equals( sortByName[a] ) ) {
                    sortIndex = a;
                }
            }
            // currLinesIr was recomputed just above for the enlarged currLines. sortLines swaps
            // both arrays by position, so the old, shorter array would go out of range.
            sortLines( sortIndex );

            // Remove duplicate entries.
            tmpCurrent = new Vector();
            for ( int a=0; a<currLines.length; a++ ) {
                tmpCurrent.add( currLines[a] );
            }
            for ( int a=0; a<tmpCurrent.size()-1; a++ ) {
                // Only neighbours are compared, and after a removal the next element is not
                // checked against position a. A copy is dropped only when it sits directly after
                // its twin.
                if ( tmpCurrent.get( a ).equals( tmpCurrent.get( a+1 ) ) ) {
                    tmpCurrent.removeElementAt( a+1 );
                }
            }
            currLines = new int[tmpCurrent.size()];
            for ( int a=0; a<tmpCurrent.size(); a++ ) {
                currLines[a] = (int) tmpCurrent.get( a );
            }

            // Update the predicted values of the lines.
            currLinesIr = parentSystem.predictIr( currLines );            

            // Refresh the list of selected lines on the GUI.
            lstCurrent.setListData( getLineNames( currLines ) );
        } else if ( event.getSource().equals( btnRemovePossibleFromCurrent ) ) {
            int[] selectedIndices = lstPossible.getSelectedIndices();
            
            // Remove the selected lines from the list of currently selected lines.
            Vector tmpCurrent = new Vector();
            for ( int a=0; a<currLines.length; a++ ) {
                tmpCurrent.add( currLines[a] );
            }
            for ( int a=0; a<selectedIndices.length; a++ ) {
                // Integer.valueOf selects remove(Object), so the line with that value is removed
                // rather than the element at that position. Only the first occurrence is removed.
                tmpCurrent.remove( Integer.valueOf( possLines[selectedIndices[a]] ) );
            }
            currLines = new int[tmpCurrent.size()];
            for ( int a=0; a<tmpCurrent.size(); a++ ) {
                currLines[a] = (int) tmpCurrent.get( a );
            }

            // Update the predicted values of the lines.
            currLinesIr = parentSystem.predictIr( currLines );

            // Make the list of lines ordered again.
            int sortIndex = 0;
            for ( int a=0; a<sortByName.length; a++ ) {
                if ( sprSortBy.getValue().equals( sortByName[a] ) ) {
                    sortIndex = a;
                }
            }
            sortLines( sortIndex );

            // Remove both copies of duplicated entries.
            tmpCurrent = new Vector();
            for ( int a=0; a<currLines.length; a++ ) {
                tmpCurrent.add( currLines[a] );
            }
            // a only advances when no pair was found. Any line that appears twice in a row is
            // dropped completely: [3,5,5,8] becomes [3,8].
            for ( int a=0; a<tmpCurrent.size()-1; ) {
                if ( tmpCurrent.get( a ).equals( tmpCurrent.get( a+1 ) ) ) {
                    tmpCurrent.removeElementAt( a );
                    tmpCurrent.removeElementAt( a );
                } else {
                    a++;
                }
            }
            currLines = new int[tmpCurrent.size()];
            for ( int a=0; a<tmpCurrent.size(); a++ ) {
                currLines[a] = (int) tmpCurrent.get( a );
            }

            // Update the predicted values of the lines.
            currLinesIr = parentSystem.predictIr( currLines );            

            // Refresh the list of selected lines on the GUI.
            lstCurrent.setListData( getLineNames( currLines ) );
        } else if ( event.getSource().equals( btnRemoveCurrentFromCurrent ) ) {
            int[] selectedIndices = lstCurrent.getSelectedIndices();

            // Remove the currently selected lines from the list.
            Vector tmpCurrent = new Vector();
            int sel = 0;
            for ( int a=0; a<currLines.length; a++ ) {
                // This relies on getSelectedIndices returning indices in increasing order, so sel
                // can walk along with a. For example, selecting {1,3} out of 5 lines keeps
                // positions 0, 2 and 4.
                if ( ( sel<selectedIndices.length ) && ( a == selectedIndices[sel] ) ) {
                    sel++;
                } else {
                    tmpCurrent.add( currLines[a] );                    
                }
            }
            currLines = new int[tmpCurrent.size()];
            for ( int a=0; a<tmpCurrent.size(); a++ ) {
                currLines[a] = (int) tmpCurrent.get( a );
            }

            // Update the predicted values of the lines.
            currLinesIr = parentSystem.predictIr( currLines );            

            // Refresh the list of selected lines on the GUI.
            lstCurrent.setListData( getLineNames( currLines ) );
        }

        // Now update the lines to be shown in other panels.
        parentSystem.showLines = currLines;
        // showLines and lineIr receive these arrays themselves, not copies. A later in-place
        // sortLines call therefore also reorders the parent's arrays without rankLines being run
        // again.
        parentSystem.lineIr = currLinesIr;

        // Calculate the order the lines should appear.
        parentSystem.rankLines();

        // Redraw the spectrum plots and refresh the velocity cut panel.
        for ( int a=0; a<numPlots; a++ ) {
            // Every plot is repainted so the new line choice is drawn immediately.
            specPlot[a].repaint();
        }
        pnlVCutPlot.sysChanged();
    }

}
