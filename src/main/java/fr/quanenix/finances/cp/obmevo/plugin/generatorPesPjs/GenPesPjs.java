/*
 * Menu tool that opens the DlgGenPesPjs dialog: run passes the window given to setParentWindow,
 * while main opens the same dialog with no parent.
 */
package fr.quanenix.finances.cp.obmevo.plugin.generatorPesPjs;

import fr.quanenix.finances.dgfip.obmevo.tools.AbstractTool;
import fr.quanenix.finances.dgfip.obmevo.tools.MenuTitle;

import javax.swing.JFrame;

@MenuTitle( "Générateur de flux PES PJ" )
public class GenPesPjs extends AbstractTool
{
    private JFrame parentWindow;

    /**
     * Must be called before run for the dialog to get a parent; otherwise run passes null.
     */
    public void setParentWindow( JFrame parentWindow )
    {
        this.parentWindow = parentWindow;
    }

    @Override
    public void run()
    {
        DlgGenPesPjs genPesPjs = new DlgGenPesPjs( parentWindow, false );
        genPesPjs.run();
    }

    public static void main( String[] args )
    {
        DlgGenPesPjs genPesPjs = new DlgGenPesPjs( null, false );
        genPesPjs.run();
    }
}
