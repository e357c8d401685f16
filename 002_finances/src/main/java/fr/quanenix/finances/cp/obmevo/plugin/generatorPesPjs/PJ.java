/*
 * Mutable holder for one attachment: its file, identifier, name, type, description and a Vector of
 * RefCompta. The constructor or modifPJ sets all of them together, and getters read them back.
 */
package fr.quanenix.finances.cp.obmevo.plugin.generatorPesPjs;

import java.io.File;
import java.util.Vector;

public class PJ
{
    private File pjFile;
    private String identifiant;
    private String namePJ;
    private String typePJ;
    private String description;
    /**
     * Keeps the very Vector passed in, not a copy, so later changes made by the caller show
     * through getVRefsComptas.
     */
    private Vector<RefCompta > vRefsComptas;

    public PJ( File f, String id, String nom, String type, String desc, Vector<RefCompta> vrc )
    {
        this.pjFile = f;
        this.identifiant = id;
        this.namePJ = nom;
        this.typePJ = type;
        this.description = desc;
        this.vRefsComptas = vrc;
    }
    
    public File getPjFile()
    {
        return pjFile;
    }

    public String getIdentifiant()
    {
        return identifiant;
    }

    public String getNamePJ()
    {
        return namePJ;
    }

    public String getTypePJ()
    {
        return typePJ;
    }

    public String getDescription()
    {
        return description;
    }
    
    
    /**
     * Overwrites all six fields at once, so a caller changing one value must pass the current
     * values of the others.
     */
    public void modifPJ( File f, String id, String nom, String type, String desc, Vector<RefCompta> vrc )
    {
        this.pjFile = f;
        this.identifiant = id;
        this.namePJ = nom;
        this.typePJ = type;
        this.description = desc;
        this.vRefsComptas = vrc;
    }

    public Vector<RefCompta> getVRefsComptas()
    {
        return vRefsComptas;
    }
}
