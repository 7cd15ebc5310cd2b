/*
 * Runs the AlriVel applet inside a real AWT Frame, the way its host would, and checks what a user
 * sees and does. ouvrir gives the applet a stub that reports the folder as its page address and
 * answers the fichierXML parameter. It then shows the frame and calls init. The helpers build
 * mouse, key and action events for the applet's table, entry field and buttons, and encre counts
 * the pixels the plot paints. After each test every frame is disposed. The tests cover reading the
 * XML table, formulas and recalculation, keyboard moves, plotting, fitting, and saving to a stream
 * or to a local HTTP server.
 */
package alrivel;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import serveur.ServeurWeb;

/** Les travaux de l'applet, lancée comme par son hôte, sous Xvfb. */
public class AlriVelTest {
  /**
   * A new folder for each test; it holds the XML files written by table and the copies saved by
   * the save tests.
   */
  @Rule
  public TemporaryFolder dossier = new TemporaryFolder();

  @After
  public void fermer() {
    // Disposes every frame, including the help window, so the next test's search through
    // Frame.getFrames() finds none left over.
    for (Frame f : Frame.getFrames())
      f.dispose();
  }

  /** Crée l'applet avec le paramètre fichierXML et l'adresse de la page, comme le fait l'hôte. */
  AlriVel ouvrir(File base, String fichierXML) throws Exception {
    AlriVel applet = new AlriVel();
    URL page = base.toURI().toURL();
    // To the applet, base is both the document base and the code base; only fichierXML gets a
    // value, every other parameter is null, and there is no applet context.
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return page; }
      public URL getCodeBase() { return page; }
      public String getParameter(String nom) { return "fichierXML".equals(nom) ? fichierXML : null; }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int l, int h) {}
    });
    Frame cadre = new Frame();
    cadre.add(applet);
    cadre.setSize(700, 450);
    cadre.setVisible(true);
    // The focus checks in the tests need a focused window, so this waits for focus before init
    // builds the interface.
    attendre(cadre::isFocused);
    applet.init();
    // Lays out the components that init added, so the table and plot get real sizes; cliquer and
    // encre compute pixel positions from those sizes.
    cadre.validate();
    return applet;
  }

  AlriVel exemple() throws Exception {
    // The current working directory is the page base, so exemple.xml is looked up there.
    return ouvrir(new File("."), "exemple.xml");
  }

  /** Une table écrite dans un fichier : titres, puis les lignes. */
  AlriVel table(String titres[], String... lignes) throws Exception {
    // Example: titles {x, y} and line "1 2" give
    // <TABLE><TR><TH>x</TH><TH>y</TH></TR><TR><TD>1</TD><TD>2</TD></TR></TABLE>. Spaces split
    // cells, so no cell can contain one.
    StringBuilder xml = new StringBuilder("<TABLE><TR>");
    for (String t : titres)
      xml.append("<TH>").append(t).append("</TH>");
    xml.append("</TR>");
    for (String ligne : lignes)
      xml.append("<TR><TD>").append(ligne.replace(" ", "</TD><TD>")).append("</TD></TR>");
    Files.writeString(dossier.getRoot().toPath().resolve("t.xml"), xml + "</TABLE>");
    return ouvrir(dossier.getRoot(), "t.xml");
  }

  static void attendre(BooleanSupplier condition) throws InterruptedException {
    // Checks at most 50 times, 100 ms apart (about 5 s). On timeout it returns without error, so
    // the callers assert afterwards.
    for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
      Thread.sleep(100);
  }

  /** Clic (ou double clic) au milieu de la cellule. */
  static void cliquer(AlriVel a, int lig, int col, int clics) {
    // The row height matches the table's own (font height + 6), and row 0 sits below the title
    // row, hence (lig + 1) * h + h / 2. For x with width 700 and 4 columns, column 1 gives 3 * 700
    // / 8 = 262, its middle.
    int h = a.table.getFontMetrics(a.table.getFont()).getHeight() + 6;
    int x = (2 * col + 1) * a.table.getWidth() / (2 * a.colonnes.length);
    // A double click is two presses with click counts 1 then 2, so the table sees a second click.
    for (int n = 1; n <= clics; n++)
      a.table.dispatchEvent(new MouseEvent(a.table, MouseEvent.MOUSE_PRESSED, 0, 0, x, (lig + 1) * h + h / 2, n, false, MouseEvent.BUTTON1));
  }

  static void touche(AlriVel a, int code) {
    // Calls keyPressed on each listener directly, so the keys work whichever component holds the
    // focus.
    for (KeyListener l : a.table.getKeyListeners())
      l.keyPressed(new KeyEvent(a.table, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
  }

  /** Entre le texte dans le champ pour la cellule, puis Entrée. */
  static void saisir(AlriVel a, int lig, int col, String texte) {
    // The single click selects the cell first, so the action event, like Enter in the field,
    // stores the text in that cell.
    cliquer(a, lig, col, 1);
    a.champ.setText(texte);
    a.champ.dispatchEvent(new ActionEvent(a.champ, ActionEvent.ACTION_PERFORMED, texte));
  }

  /**
   * Depth-first search by label through nested containers; null when no button matches.
   */
  static Button bouton(Container c, String nom) {
    for (Component k : c.getComponents()) {
      if (k instanceof Button && nom.equals(((Button) k).getLabel()))
        return (Button) k;
      Button b = k instanceof Container ? bouton((Container) k, nom) : null;
      if (b != null)
        return b;
    }
    return null;
  }

  static void appuyer(Container c, String nom) {
    Button b = bouton(c, nom);
    b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
  }

  /** Le nombre de pixels non blancs du graphe. */
  static int encre(AlriVel a) {
    // The image starts all white, so only what plot.paint draws is counted; comparing two counts
    // shows whether lines were added.
    BufferedImage im = new BufferedImage(a.plot.getWidth(), a.plot.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics g = im.getGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, im.getWidth(), im.getHeight());
    a.plot.paint(g);
    int n = 0;
    for (int x = 0; x < im.getWidth(); x++)
      for (int y = 0; y < im.getHeight(); y++)
        if (im.getRGB(x, y) != Color.white.getRGB())
          n++;
    return n;
  }

  static AlriVel tracer(AlriVel a, int x, int y, boolean connecter) {
    // Chooses the column indices for x and y and whether points are joined, then presses Tracer.
    a.xchoice.select(x);
    a.ychoice.select(y);
    a.check.setState(connecter);
    appuyer(a, "Tracer");
    return a;
  }

  @Test
  public void demarrageAvecLesTitresEtLesValeursCalculees() throws Exception {
    AlriVel a = exemple();
    assertArrayEquals(new String[] { "planète", "a", "T", "T2/a3" }, a.colonnes);
    assertEquals("Mercure", a.table.getElement(0, 0));
    assertEquals("0.387", a.table.getElement(0, 1));
    // valeurs is indexed column first, then row, the reverse of getElement; this is D3's formula.
    assertEquals("=C3^2/B3^3", a.valeurs[3][2]);
    assertEquals("1.0", a.table.getElement(2, 3));
    // Mercure: 0.241² / 0.387³ ≈ 0.058081 / 0.057960 ≈ 1.00207722.
    assertEquals("1.00207722", a.table.getElement(0, 3));
  }

  @Test
  public void clicSurUneCellule() throws Exception {
    AlriVel a = exemple();
    cliquer(a, 2, 1, 1);
    assertEquals("B3", a.nomCellule.getText().trim());
    assertEquals("1", a.champ.getText());
    attendre(a.table::isFocusOwner); // un double clic vient après le focus du premier clic
    cliquer(a, 0, 3, 2);
    assertEquals("D1", a.nomCellule.getText().trim());
    assertEquals("=C1^2/B1^3", a.champ.getText());
    attendre(a.champ::isFocusOwner);
    assertTrue(a.champ.isFocusOwner());
  }

  @Test
  public void flechesDansLesLimitesDuTableau() throws Exception {
    AlriVel a = exemple();
    cliquer(a, 0, 0, 1);
    // From A1, up and left stay put; right then down reach B2; nine more downs stop at the last
    // row, B6; Enter then gives focus to the field.
    touche(a, KeyEvent.VK_UP);
    touche(a, KeyEvent.VK_LEFT);
    assertEquals("A1", a.nomCellule.getText().trim());
    touche(a, KeyEvent.VK_RIGHT);
    touche(a, KeyEvent.VK_DOWN);
    assertEquals("B2", a.nomCellule.getText().trim());
    assertEquals(1, a.table.getSelRowIndex());
    assertEquals(1, a.table.getSelColumnIndex());
    assertEquals("0.723", a.champ.getText());
    for (int i = 0; i < 9; i++)
      touche(a, KeyEvent.VK_DOWN);
    assertEquals("B6", a.nomCellule.getText().trim());
    touche(a, KeyEvent.VK_ENTER);
    attendre(a.champ::isFocusOwner);
    assertTrue(a.champ.isFocusOwner());
  }

  @Test
  public void saisieDUneValeurEtRecalcul() throws Exception {
    AlriVel a = exemple();
    // D3 is recomputed: 1² / 2³ = 0.125.
    saisir(a, 2, 1, "2");
    assertEquals("2", a.table.getElement(2, 1));
    assertEquals("0.125000000", a.table.getElement(2, 3));
    saisir(a, 2, 0, "=B3*3");
    assertEquals("6.0", a.table.getElement(2, 0));
    assertEquals("=B3*3", a.valeurs[0][2]);
    // A lone "=" leaves the cell showing nothing.
    saisir(a, 2, 0, "=");
    assertEquals("", a.table.getElement(2, 0));
    saisir(a, 2, 0, "la Terre");
    assertEquals("la Terre", a.table.getElement(2, 0));
  }

  @Test
  public void formuleDeLaPremiereLigneRecopiee() throws Exception {
    AlriVel a = exemple();
    // Titles in a first-row formula become cell references, and the formula is copied down with
    // row numbers shifted. D4 = 2 * 1.524 + 1.881 = 4.929.
    saisir(a, 0, 3, "=2*a+T");
    assertEquals("=2*B1+C1", a.valeurs[3][0]);
    assertEquals("=2*B4+C4", a.valeurs[3][3]);
    assertEquals("4.929", a.table.getElement(3, 3));
    // The mean of column B, 18.374 / 6 = 3.06233333; D2 keeps the previously copied formula.
    saisir(a, 0, 3, "=moyenne(B)");
    assertEquals("=2*B2+C2", a.valeurs[3][1]);
    assertEquals("3.06233333", a.table.getElement(0, 3));
    // The exponents 1e3 and 2E1 are not read as cell references; only B1 shifts.
    saisir(a, 0, 3, "=B1*1e3+2E1");
    assertEquals("=B2*1e3+2E1", a.valeurs[3][1]);
  }

  @Test
  public void aideOuverteEtFermee() throws Exception {
    AlriVel a = exemple();
    appuyer(a, "aide");
    Frame aide = null;
    for (Frame f : Frame.getFrames())
      if ("Aide".equals(f.getTitle()) && f.isVisible())
        aide = f;
    assertNotNull(aide);
    assertEquals(AlriVel.texte_aide, ((TextArea) ((Container) aide).getComponent(0)).getText());
    appuyer(aide, "OK");
    assertFalse(aide.isVisible());
  }

  @Test
  public void tracePointsReliesSeulementSiCoche() throws Exception {
    // Columns a and T, crosses only; returning to the table keeps both choices, and joining the
    // points adds more than 200 pixels of lines. With the names column as x, each row gets its
    // rank, so the sixth row has x = 6.0.
    AlriVel a = tracer(exemple(), 1, 2, false);
    assertTrue(a.plot.isShowing());
    int croix = encre(a);
    appuyer(a, "Revenir au tableau");
    assertEquals(1, a.xchoice.getSelectedIndex());
    assertEquals(2, a.ychoice.getSelectedIndex());
    tracer(a, 1, 2, true);
    assertTrue(encre(a) > croix + 200);
    appuyer(a, "Revenir au tableau");
    tracer(a, 0, 1, false);
    assertEquals(6.0, a.vx[5], 0);
    assertEquals(9.537, a.vy[5], 0);
  }

  @Test
  public void coordonneesSousLaSouris() throws Exception {
    AlriVel a = tracer(exemple(), 1, 2, false);
    double p[] = new double[4];
    for (int i = 0; i < 2; i++) {
      // The mouse moves to (200, 200), then (300, 100). The label text begins with a separator, so
      // t[0] is empty and x, y are t[1], t[2]. The second point is right of and above the first,
      // and both lie inside the data ranges.
      a.plot.dispatchEvent(new MouseEvent(a.plot, MouseEvent.MOUSE_MOVED, 0, 0, 200 + 100 * i, 200 - 100 * i, 0, false));
      String t[] = a.labcoord.getText().split("[xy=\\s]+");
      p[2 * i] = Double.parseDouble(t[1]);
      p[2 * i + 1] = Double.parseDouble(t[2]);
    }
    assertTrue(p[2] > p[0] && p[3] > p[1]);
    assertTrue(p[0] > 0.387 && p[2] < 9.537 && p[1] > 0.241 && p[3] < 29.457);
  }

  @Test
  public void ajustementEtDroite() throws Exception {
    AlriVel a = exemple();
    // D = 2a + 1 exactly, so fitting D against a gives slope 2 and intercept 1, and the fit adds a
    // line.
    saisir(a, 0, 3, "=2*a+1");
    tracer(a, 1, 3, false);
    int avant = encre(a);
    appuyer(a, "Ajustement");
    assertEquals("2.0", a.tffita.getText());
    assertEquals("1.0", a.tffitb.getText());
    assertFalse(a.bfit.isEnabled());
    int ajuste = encre(a);
    assertTrue(ajuste > avant + 200);
    // An intercept that is not a number leaves the drawing unchanged; a valid one (20) draws
    // another line.
    a.tffita.setText("-1");
    a.tffitb.setText("x");
    a.bdroite.dispatchEvent(new ActionEvent(a.bdroite, ActionEvent.ACTION_PERFORMED, "droite"));
    assertEquals(ajuste, encre(a));
    a.tffitb.setText("20");
    a.bdroite.dispatchEvent(new ActionEvent(a.bdroite, ActionEvent.ACTION_PERFORMED, "droite"));
    assertTrue(encre(a) > ajuste + 200);
  }

  @Test
  public void reglesDesFormules() throws Exception {
    AlriVel a = exemple();
    // Precedence and associativity: ^ before * and /, these before + and -, left to right, so
    // 10-2-3 = 5 and 12/6*2 = 4. pent rounds down (-2.5 → -3) and pfrac keeps the fraction.
    assertEquals(14, a.calculer("=2+3*4"), 0);
    assertEquals(20, a.calculer("=(2+3)*4"), 0);
    assertEquals(16, a.calculer("=2^3*2"), 0);
    assertEquals(5, a.calculer("=10-2-3"), 0);
    assertEquals(4, a.calculer("=12/6*2"), 0);
    assertEquals(-3, a.calculer("=-5+2"), 0);
    assertEquals(-6, a.calculer("=2*-3"), 0);
    assertEquals(-8, a.calculer("=2*-3-1-1"), 0);
    assertEquals(1, a.calculer("=1E-3*1000"), 1e-12);
    assertEquals(4, a.calculer("=sqrt(16)"), 0);
    assertEquals(-3, a.calculer("=pent(-2.5)"), 0);
    assertEquals(0.5, a.calculer("=pfrac(2.5)"), 0);
    assertEquals(2, a.calculer("=log(100)"), 1e-12);
    assertEquals(0.723 * 2, a.calculer("=B2*2"), 1e-12);
    // Titles T and a outside a column's cells stand for their first-row values.
    assertEquals(0.241 + 0.387, a.calculer("=T+a"), 1e-12);
    assertEquals(1.00207722, a.calculer("=D1"), 1e-12);
    // An unknown function, or a text cell such as A1, gives null, and entering such a formula
    // shows an empty cell.
    assertNull(a.calculer("=inconnue(2)"));
    assertNull(a.calculer("=A1*2"));
    saisir(a, 0, 0, "=inconnue(2)");
    assertEquals("", a.table.getElement(0, 0));
  }

  @Test
  public void titreDontLaPremiereCelluleEstUneFormule() throws Exception {
    // =x^2 in row 1 is copied down, so row 4 gives 4² = 16. In row 3, y stands for y1 = 1² = 1, so
    // =y*10 gives 10.0.
    AlriVel a = table(new String[] { "x", "y", "z" }, "1 0 0", "2 0 0", "3 0 0", "4 0 0");
    saisir(a, 0, 1, "=x^2");
    assertEquals("16.0", a.table.getElement(3, 1));
    saisir(a, 2, 2, "=y*10");
    assertEquals("10.0", a.table.getElement(2, 2));
  }

  @Test
  public void moyenneDUnTitreDUneLettre() throws Exception {
    AlriVel a = table(new String[] { "T", "a", "c" }, "1 2 0", "3 4 0");
    // Both give 2.0, the mean of 1 and 3 in the first column; column a would give 3.
    saisir(a, 0, 2, "=moyenne(T)");
    assertEquals("2.0", a.table.getElement(0, 2));
    saisir(a, 0, 2, "=moyenne(a)");
    assertEquals("2.0", a.table.getElement(0, 2));
  }

  @Test
  public void tableEnregistreeDansUnFluxPuisRelue() throws Exception {
    AlriVel a = exemple();
    // The characters < and & must survive the save and the reload.
    saisir(a, 0, 0, "<Mercure & co>");
    ByteArrayOutputStream flux = new ByteArrayOutputStream();
    a.enregistrerTable(flux);
    Files.write(dossier.getRoot().toPath().resolve("copie.xml"), flux.toByteArray());
    AlriVel b = ouvrir(dossier.getRoot(), "copie.xml");
    assertArrayEquals(a.colonnes, b.colonnes);
    assertArrayEquals(a.valeurs, b.valeurs);
  }

  @Test
  public void tableEnvoyeeAuServeur() throws Exception {
    int port;
    // Opening a socket on port 0 and closing it picks a free port for the server, which is stopped
    // in finally.
    try (ServerSocket libre = new ServerSocket(0)) {
      port = libre.getLocalPort();
    }
    HttpServer serveur = ServeurWeb.demarrer(port, dossier.getRoot().toPath());
    try {
      AlriVel a = exemple();
      // The save is sent to the server, which writes sauve.xml into the temporary folder; it is
      // then read back through a file address.
      a.enregistrerTable(new URL("http://localhost:" + port + "/sauve.xml"));
      AlriVel b = ouvrir(dossier.getRoot(), "sauve.xml");
      assertArrayEquals(a.colonnes, b.colonnes);
      assertArrayEquals(a.valeurs, b.valeurs);
    } finally {
      serveur.stop(0);
    }
  }
}
