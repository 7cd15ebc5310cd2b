/*
 * Remplaçant (stand-in) de la classe TElement de la bibliothèque de tableau
 * COM.Subrahmanyam.table qu'AlriVel importe et qu'aucun dépôt ne sert : une cellule du tableau.
 */
package COM.Subrahmanyam.table;

public class TElement {
  private final int ligne, colonne;
  String texte;

  TElement(int ligne, int colonne, String texte) {
    this.ligne = ligne;
    this.colonne = colonne;
    this.texte = texte;
  }

  public int getRow() {
    return ligne;
  }

  public int getColumn() {
    return colonne;
  }

  public String toString() {
    return texte;
  }
}
