/*
 * Mutable holder for one supporting document: its file, identifier, name, type, description and a
 * vector of accounting references. The vector is stored by reference, not copied, so a caller
 * holding it and this object see the same additions.
 */
package fr.quanenix.finances.cp.obmevo.plugin.generatorPesPjs;

import java.io.File;
import java.util.Vector;

public class PJ {
    
    private File pjFile;
    private String identifiant;
    private String namePJ;
    private String typePJ;
    private String description;
    private Vector<RefCompta> vRefsComptas;

    
    public PJ(File f, String id, String nom, String type, String desc , Vector<RefCompta> vrc) {
        pjFile = f;
        identifiant = id;
        namePJ = nom;
        typePJ = type;
        description = desc;
        vRefsComptas = vrc;
    }
    
    public File getPjFile() {
        return pjFile;
    }
    
    public String getIdentifiant() {
        return identifiant;
    }
    
    public String getNamePJ() {
        return namePJ;
    }
    
    public String getTypePJ() {
        return typePJ;
    }
    
    public String getDescription() {
        return description;
    }
    
    /**
     * Replaces every field at once, including the reference vector, so earlier references are
     * dropped unless vrc contains them.
     */
    public void modifPJ(File f, String id, String nom, String type, String desc , Vector<RefCompta> vrc) {
        pjFile = f;
        identifiant = id;
        namePJ = nom;
        typePJ = type;
        description = desc;
        vRefsComptas = vrc;
    }
    
    
    /**
     * This needs a non-null vector; entries created by ActionsPesPj.addPJ start with an empty one.
     */
    public void addReferenceComptable(RefCompta ref) {
        vRefsComptas.add(ref);
    }

    public void setReferencesComptables(Vector<RefCompta> vRef) {
        this.vRefsComptas = vRef;
    }
    
    /**
     * Returns the live vector held by this object, not a copy.
     */
    public Vector<RefCompta> getVRefsComptas() {
        return vRefsComptas;
    }
}
