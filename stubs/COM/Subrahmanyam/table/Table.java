/*
 * Remplaçant (stand-in) de la classe Table de la bibliothèque de tableau COM.Subrahmanyam.table
 * qu'AlriVel importe et qu'aucun dépôt ne sert : un composant AWT qui affiche des colonnes de
 * cellules sous leurs titres, avec seulement les membres qu'AlriVel appelle.
 */
package COM.Subrahmanyam.table;

import java.awt.AWTEventMulticaster;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

public class Table extends Canvas implements ItemSelectable {
  private final List<String> titres = new ArrayList<>();
  private final List<TElement[]> colonnes = new ArrayList<>();
  private boolean sepHorizontal, sepVertical;
  private Color titrePP = Color.black, titreFond = Color.lightGray, cellulePP = Color.black,
      celluleFond = Color.white, selPP = Color.white, selFond = Color.blue;
  private int modeSelection, modeClic;
  private int selLigne = -1, selColonne = -1;
  private ItemListener itemListener;
  private ActionListener actionListener;

  public Table() {
    setFocusable(true);
    setFont(new Font("Dialog", Font.PLAIN, 12));
    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent evt) {
        clic(evt);
      }
    });
  }

  /** La taille donnée est aussi la taille préférée. */
  public void setSize(int largeur, int hauteur) {
    super.setSize(largeur, hauteur);
    setPreferredSize(new Dimension(largeur, hauteur));
  }

  /** Ajoute une colonne de titre donné, dont les cellules prennent les textes donnés. */
  public void addColumn(String titre, String cellules[]) {
    TElement col[] = new TElement[cellules.length];
    for (int lig = 0; lig < cellules.length; lig++)
      col[lig] = new TElement(lig, colonnes.size(), cellules[lig]);
    titres.add(titre);
    colonnes.add(col);
    repaint();
  }

  public void setElement(int ligne, int colonne, String texte) {
    colonnes.get(colonne)[ligne].texte = texte;
    repaint();
  }

  /** Le texte affiché dans la cellule. */
  public String getElement(int ligne, int colonne) {
    return colonnes.get(colonne)[ligne].texte;
  }

  public void showHorizontalSeparator(boolean b) {
    sepHorizontal = b;
  }

  public void showVerticalSeparator(boolean b) {
    sepVertical = b;
  }

  /** Couleurs (texte, fond) des titres, des cellules et de la cellule sélectionnée. */
  public void setColors(Color titrePP, Color titreFond, Color cellulePP, Color celluleFond, Color selPP, Color selFond) {
    this.titrePP = titrePP;
    this.titreFond = titreFond;
    this.cellulePP = cellulePP;
    this.celluleFond = celluleFond;
    this.selPP = selPP;
    this.selFond = selFond;
  }

  /** 2 : la cellule sélectionnée est mise en évidence. */
  public void setHiliteMode(int mode) {
    modeSelection = mode;
  }

  /** 20 : un clic sélectionne la cellule, un double clic déclenche aussi l'action. */
  public void setClickMode(int mode) {
    modeClic = mode;
  }

  public int getSelRowIndex() {
    return selLigne;
  }

  public int getSelColumnIndex() {
    return selColonne;
  }

  /** La sélection passe à cette ligne, sans événement. */
  public void selectRow(int ligne) {
    selLigne = ligne;
    selColonne = Math.max(selColonne, 0);
    repaint();
  }

  /** La sélection passe à cette colonne, sans événement. */
  public void selectColumn(int colonne) {
    selColonne = colonne;
    selLigne = Math.max(selLigne, 0);
    repaint();
  }

  public Object[] getSelectedObjects() {
    if (selLigne < 0 || selColonne < 0)
      return new Object[0];
    return new Object[] { colonnes.get(selColonne)[selLigne] };
  }

  public void addItemListener(ItemListener l) {
    itemListener = AWTEventMulticaster.add(itemListener, l);
  }

  public void removeItemListener(ItemListener l) {
    itemListener = AWTEventMulticaster.remove(itemListener, l);
  }

  public void addActionListener(ActionListener l) {
    actionListener = AWTEventMulticaster.add(actionListener, l);
  }

  private int hauteurLigne() {
    return getFontMetrics(getFont()).getHeight() + 6;
  }

  private int largeurColonne() {
    return Math.max(1, getWidth() / Math.max(1, colonnes.size()));
  }

  /** Un clic sur une cellule la sélectionne ; un double clic déclenche aussi l'action. */
  private void clic(MouseEvent evt) {
    int ligne = evt.getY() / hauteurLigne() - 1;
    int colonne = evt.getX() / largeurColonne();
    if (colonne >= colonnes.size() || ligne < 0 || ligne >= colonnes.get(colonne).length)
      return;
    selLigne = ligne;
    selColonne = colonne;
    repaint();
    TElement element = colonnes.get(colonne)[ligne];
    if (itemListener != null)
      itemListener.itemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, element, ItemEvent.SELECTED));
    if (modeClic == 20 && evt.getClickCount() == 2 && actionListener != null)
      actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, element.texte));
  }

  public void paint(Graphics g) {
    int h = hauteurLigne(), l = largeurColonne();
    Font normale = getFont();
    Font grasse = normale.deriveFont(Font.BOLD);
    for (int col = 0; col < colonnes.size(); col++) {
      int x = col * l;
      g.setColor(titreFond);
      g.fillRect(x, 0, l, h);
      g.setColor(titrePP);
      g.setFont(grasse);
      ecrire(g, titres.get(col), x, 0, l, h);
      g.setFont(normale);
      TElement cellules[] = colonnes.get(col);
      for (int lig = 0; lig < cellules.length; lig++) {
        boolean sel = modeSelection == 2 && lig == selLigne && col == selColonne;
        g.setColor(sel ? selFond : celluleFond);
        g.fillRect(x, (lig + 1) * h, l, h);
        g.setColor(sel ? selPP : cellulePP);
        ecrire(g, cellules[lig].texte, x, (lig + 1) * h, l, h);
      }
    }
    g.setColor(Color.gray);
    int lignes = 0;
    for (TElement col[] : colonnes)
      lignes = Math.max(lignes, col.length);
    if (sepHorizontal)
      for (int lig = 1; lig <= lignes + 1; lig++)
        g.drawLine(0, lig * h - 1, l * colonnes.size(), lig * h - 1);
    if (sepVertical)
      for (int col = 1; col <= colonnes.size(); col++)
        g.drawLine(col * l - 1, 0, col * l - 1, (lignes + 1) * h);
  }

  private void ecrire(Graphics g, String texte, int x, int y, int l, int h) {
    if (texte == null)
      return;
    FontMetrics fm = g.getFontMetrics();
    Graphics case_ = g.create(x, y, l - 2, h);
    case_.drawString(texte, 4, (h + fm.getAscent() - fm.getDescent()) / 2);
    case_.dispose();
  }
}
