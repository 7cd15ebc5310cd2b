/*
 * Remplaçant (stand-in) de la classe Plot de la bibliothèque de tracé ptolemy.plot qu'AlriVel
 * importe, et qui n'est servie par aucun dépôt sous la forme appelée : un composant AWT qui trace
 * des séries de points, avec seulement les membres qu'AlriVel appelle.
 */
package ptolemy.plot;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plot extends Canvas {
  static final int GAUCHE = 70, DROITE = 20, HAUT = 25, BAS = 45;
  static final Color COULEURS[] = { Color.red, Color.blue, new Color(0, 150, 0), Color.magenta, Color.orange, Color.cyan.darker() };
  /** Par série, ses points {x, y, 1 s'il est relié au précédent sinon 0}. */
  private final Map<Integer, List<double[]>> series = new HashMap<>();
  private final Map<Integer, String> marquesSerie = new HashMap<>();
  private final List<Object[]> graduationsX = new ArrayList<>();
  private String marques = "none";
  private boolean relies = true;
  private String titreX = "", titreY = "";
  private double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE, ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;

  public Plot() {
    setBackground(Color.white);
    setPreferredSize(new Dimension(500, 300));
  }

  /** Ajoute un point à la série ; il est relié au précédent de sa série si relie et setConnected(true). */
  public synchronized void addPoint(int serie, double x, double y, boolean relie) {
    series.computeIfAbsent(serie, k -> new ArrayList<>()).add(new double[] { x, y, relie && relies ? 1 : 0 });
    xmin = Math.min(xmin, x);
    xmax = Math.max(xmax, x);
    ymin = Math.min(ymin, y);
    ymax = Math.max(ymax, y);
    repaint();
  }

  /** Style des marques de toutes les séries : "cross" (une croix) ou "none". */
  public void setMarksStyle(String style) {
    marques = style;
    repaint();
  }

  /** Style des marques de la série donnée. */
  public void setMarksStyle(String style, int serie) {
    marquesSerie.put(serie, style);
    repaint();
  }

  /** Vaut pour les points ajoutés ensuite. */
  public void setConnected(boolean b) {
    relies = b;
  }

  public void setXLabel(String titre) {
    titreX = titre;
    repaint();
  }

  public void setYLabel(String titre) {
    titreY = titre;
    repaint();
  }

  /** Écrit le texte sous l'abscisse x ; de telles graduations remplacent les graduations numériques. */
  public void addXTick(String texte, double x) {
    graduationsX.add(new Object[] { texte, x });
    repaint();
  }

  /** Les coordonnées {x, y} des données sous le pixel (px, py). */
  public synchronized double[] getPointCoordinates(int px, int py) {
    double e[] = echelle();
    return new double[] { e[0] + (px - GAUCHE) / e[4], e[3] - (py - HAUT) / e[5] };
  }

  /**
   * {xmin, xmax, ymin, ymax, pixels par unité en x, en y} : les intervalles des points, élargis
   * de 5 % de chaque côté (de 1 s'ils sont vides).
   */
  private double[] echelle() {
    double x0 = xmin, x1 = xmax, y0 = ymin, y1 = ymax;
    if (x0 > x1) {
      x0 = y0 = 0;
      x1 = y1 = 1;
    }
    if (x0 == x1) {
      x0 -= 1;
      x1 += 1;
    }
    if (y0 == y1) {
      y0 -= 1;
      y1 += 1;
    }
    double mx = (x1 - x0) / 20, my = (y1 - y0) / 20;
    x0 -= mx;
    x1 += mx;
    y0 -= my;
    y1 += my;
    double l = Math.max(1, getWidth() - GAUCHE - DROITE), h = Math.max(1, getHeight() - HAUT - BAS);
    return new double[] { x0, x1, y0, y1, l / (x1 - x0), h / (y1 - y0) };
  }

  public synchronized void paint(Graphics g) {
    double e[] = echelle();
    int bas = getHeight() - BAS, droite = getWidth() - DROITE;
    FontMetrics fm = g.getFontMetrics();
    g.setColor(Color.black);
    g.drawRect(GAUCHE, HAUT, droite - GAUCHE, bas - HAUT);
    for (int i = 0; i <= 4; i++) {
      double y = e[2] + i * (e[3] - e[2]) / 4;
      int py = (int) Math.round(HAUT + (e[3] - y) * e[5]);
      String t = texte(y);
      g.drawLine(GAUCHE - 4, py, GAUCHE, py);
      g.drawString(t, GAUCHE - 6 - fm.stringWidth(t), py + fm.getAscent() / 2);
    }
    List<Object[]> gradX = new ArrayList<>(graduationsX);
    if (gradX.isEmpty())
      for (int i = 0; i <= 4; i++) {
        double x = e[0] + i * (e[1] - e[0]) / 4;
        gradX.add(new Object[] { texte(x), x });
      }
    for (Object gr[] : gradX) {
      int px = (int) Math.round(GAUCHE + ((Double) gr[1] - e[0]) * e[4]);
      String t = (String) gr[0];
      g.drawLine(px, bas, px, bas + 4);
      if (t != null)
        g.drawString(t, px - fm.stringWidth(t) / 2, bas + 4 + fm.getAscent());
    }
    g.drawString(titreX, (GAUCHE + droite - fm.stringWidth(titreX)) / 2, getHeight() - 6);
    g.drawString(titreY, 6, HAUT - 8);
    for (Map.Entry<Integer, List<double[]>> serie : series.entrySet()) {
      g.setColor(COULEURS[serie.getKey() % COULEURS.length]);
      boolean croix = "cross".equals(marquesSerie.getOrDefault(serie.getKey(), marques));
      int avant[] = null;
      for (double p[] : serie.getValue()) {
        int px = (int) Math.round(GAUCHE + (p[0] - e[0]) * e[4]);
        int py = (int) Math.round(HAUT + (e[3] - p[1]) * e[5]);
        if (croix) {
          g.drawLine(px - 3, py - 3, px + 3, py + 3);
          g.drawLine(px - 3, py + 3, px + 3, py - 3);
        }
        if (avant != null && p[2] == 1)
          g.drawLine(avant[0], avant[1], px, py);
        avant = new int[] { px, py };
      }
    }
  }

  private static String texte(double v) {
    return String.format("%.4g", v);
  }
}
