package alrivel;

import COM.Subrahmanyam.table.TElement;
import COM.Subrahmanyam.table.Table;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import ptolemy.plot.Plot;

import xml.Parser_XML;
import xml.XMLTree;

public class AlriVel extends Applet implements ActionListener {
  final static String texte_aide = "Pour tracer un graphe avec les valeurs d'une colonne par rapport à une autre,\n"
    		        + "sélectionner les deux colonnes (en bas) et cliquer sur tracer, éventuellement avec l'option de connexion des points.\n"
    		        + "Pour calculer les valeurs d'une colonne à partir des valeurs des autres colonnes,"
    		        + " cliquer sur la première cellule de cette colonne,"
    		        + " cliquer sur la zone de texte en haut, et entrer une expression en commençant par = et utilisant"
    		        + " les premières cellules des autres colonnes, par exemple '=A1+B1'."
    		        + " L'expression est calculée automatiquement pour toutes les lignes.\n"
    		        + "Chaque colonne correspond à une lettre de l'alphabet, et chaque ligne à un nombre, B3 correspond donc"
    		        + " à la troisième cellule de la deuxième colonne. On peut aussi utiliser les noms des colonnes, c'est à dire le titre qui est affiché en gras,"
    		        + " par exemple en écrivant '=T^2/a^3' si 'T' et 'a' sont des titres de colonnes.\n"
    		        + "Les opérateurs utilisables sont : + - * / ^ (évalués dans l'ordre usuel).\n"
    		        + "Les fonctions connues sont : log ln exp sin cos tan sin acos atan abs sqrt pent pfrac moyenne.\n"
    		        + " La fonction pent donne la partie entière d'un nombre (l'entier plus petit le plus grand).\n"
    		        + " pfrac(x) donne x - pent(x) .\n"
    		        + " moyenne donne la moyenne des valeurs d'une colonne à partir de son nom.\n"
    		        + "On peut aussi utiliser des parenthèses pour grouper les expressions.\n";
  Table table;
  TextField champ;
  Choice xchoice, ychoice;
  Checkbox check;
  String valeurs[][] = { { "1", "2", "3" }, { "4", "5", "6" }, { "", "", "" } };
  String colonnes[] = { "colonne 1", "colonne 2", "colonne 3" };
  int selr, selc; // ligne, colonne
  int numdroite;
  int colx = 0;
  int coly = 1;
  boolean connection = false;
  Label labcoord;
  TextField tffita;
  TextField tffitb;
  Double vx[], vy[];
  Plot plot;
  Button bfit;
  Button bdroite;
  Label nomCellule; // label à gauche du champ indiquant la nomation A1 ou B3 par exemple

  /**
   * Editeur de tableau et grapheur.
   * Utilise les classes suivantes : COM.Subrahmanyam.table.* ;
   * On applique des formules aux colonnes pour calculer leurs valeurs en fonction des autres colonnes.
   */
  public void init() {
    lireTable();
    affTable();
  }

  /**
   * On lit la table depuis le paramètre "fichierXML".
   */
  public void lireTable() {
    // on récupère le paramètre en tant que chaîne de caractères
    String fichierXML = this.getParameter("fichierXML");
    XMLTree arbre = new XMLTree(null, "", null, "");
    URL url = null;
    try {
      url = new URL(getDocumentBase(), fichierXML);
    } catch (MalformedURLException e) {
      System.err.println("MalformedURLException: " + e.getMessage());
      return;
    }
    Parser_XML parser = new Parser_XML(url, System.out, arbre);
    parser.parse(0);
    // On vérifie si la racine est bien une TABLE
    if (!"TABLE".equalsIgnoreCase(arbre.tag)) {
		  System.err.println("Mauvais fichier XML !");
		  return;
	  }
    // On compte le nombre de colonnes, de cellules
    int nbligne = 0, nbcol = 0;
    // Only rows whose first child is a TD are counted; a row of TH only names the columns. The
    // column count comes from the first TR alone.
    XMLTree tr = arbre.first_child; // premier noeud, TR de la première ligne
    while (tr != null) {
      if ("TR".equalsIgnoreCase(tr.tag)) {
        if ("TD".equalsIgnoreCase(tr.first_child.tag))
          nbligne++;
        if (nbcol == 0) {
          XMLTree td = tr.first_child;
          while (td != null) {
            if ("TH".equalsIgnoreCase(td.tag) || "TD".equalsIgnoreCase(td.tag))
              nbcol++;
            td = td.next_brother;
          }
        }
      }
      tr = tr.next_brother;
    }
    // On les stocke dans des tableaux appropriés
    valeurs = new String[nbcol][nbligne];
    for (String[] colonne : valeurs)
      Arrays.fill(colonne, ""); // cellules vides d'une ligne plus courte que la première
    colonnes = new String[nbcol];
    tr = arbre.first_child;
    int col, lig;
    lig = 0;
    while (tr != null) {
      if ("TR".equalsIgnoreCase(tr.tag)) {
        XMLTree td = tr.first_child;
        col = 0;
        while (td != null) {
          if ("TH".equalsIgnoreCase(td.tag))
            colonnes[col] = td.val;
          if ("TD".equalsIgnoreCase(td.tag))
            valeurs[col][lig] = td.val;
          td = td.next_brother;
          // col advances for every child, so a child that is neither TH nor TD still takes a
          // column slot.
          col++;
        }
        if ("TD".equalsIgnoreCase(tr.first_child.tag))
          lig++;
      }
      tr = tr.next_brother;
    }
  }

  /**
   * On stocke la table dans un fichier XML (sur le serveur).
   */
  public void enregistrerTable(URL url) {
    try {
      URLConnection connexion = url.openConnection();
      connexion.setDoOutput(true);
      OutputStream stream = connexion.getOutputStream();
      enregistrerTable(stream);
      stream.close();
      // La requête n'est envoyée qu'à la lecture de la réponse ; un refus du serveur lève IOException.
      connexion.getInputStream().close();
    } catch (IOException e) {
       System.err.println("enregistrerTable: " + e.getMessage());
    }
  }


  /**
   * On stocke la table dans un flux sortant.
   */
  public void enregistrerTable(OutputStream stream) {
    XMLTree arbre = new XMLTree(null, "TABLE", null, "");
    XMLTree tr = new XMLTree(arbre, "TR", null, ""); // ligne des titres
    arbre.addChild(tr);
    for (int i = 0; i < colonnes.length; i++)
      tr.addChild(new XMLTree(tr, "TH", null, colonnes[i]));
    // valeurs[i] est la colonne i : une ligne TR par ligne j du tableau
    for (int j = 0; j < valeurs[0].length; j++) {
      tr = new XMLTree(arbre, "TR", null, "");
      arbre.addChild(tr);
      for (int i = 0; i < valeurs.length; i++) {
        tr.addChild(new XMLTree(tr, "TD", null, valeurs[i][j]));
      }
    }
    arbre.writeTree(stream, null);
  }

  /**
   * créer le panneau avec l'éditeur de tableau.
   */
  public void affTable() {
    // No cell is selected after a rebuild, so actionChamp ignores the field until a cell is
    // picked.
    selr = -1;
    selc = -1;
    // This also clears the graph view when coming back from it.
    removeAll();
    setLayout(new BorderLayout());
    table = new Table();
    table.setSize(600, 300);
    table.showHorizontalSeparator(true);
    table.showVerticalSeparator(true);
    table.setHiliteMode(2);
    table.setClickMode(20);
    table.setColors(Color.black, new Color((float) 1., (float) 1., (float) 0.6),  // headerbackground 
            Color.black, Color.white,  // backgroundcolors 
            Color.black, new Color((float) 0.6, (float) 1., (float) 0.6));
    for (int col = 0; col < valeurs.length; col++)
      table.addColumn(
          colonnes[col], //String columnHeader
          valeurs[col]); // String columnElements[]
    table.addItemListener(new IL());
    table.addActionListener(new ALTable());
    table.addKeyListener(new TableKeys(this));
    add(table, "Center");
    Container panneau = new Panel(new FlowLayout(FlowLayout.LEFT));
    nomCellule=new Label("      ");
    panneau.add(nomCellule);
    champ = new TextField(40);
    champ.addActionListener(new ALChamp());
    panneau.add(champ);
    Button bt = new Button("aide");
    bt.addActionListener(new ALAide());
    panneau.add(bt);
    add(panneau, "North");
    Container panel = new Panel(new GridLayout(2, 1));
    Container panb = new Panel();
    panb.add(new Label("Afficher le graphe de : "));
    ychoice = new Choice();
    for (int col = 0; col < valeurs.length; col++)
      ychoice.add(colonnes[col]);
    // Keep the last plotted columns selected when the table has that many.
    if (valeurs.length > coly)
      ychoice.select(coly);
    panb.add(ychoice);
    panb.add(new Label(" fonction de : "));
    xchoice = new Choice();
    for (int col = 0; col < valeurs.length; col++)
      xchoice.add(colonnes[col]);
    if (valeurs.length > colx)
      xchoice.select(colx);
    panb.add(xchoice);
    panel.add(panb);
    panb = new Panel();
    check = new Checkbox("Connecter les points", connection);
    panb.add(check);
    bt = new Button("Tracer");
    bt.addActionListener(this);
    bt.setActionCommand("tracer");
    panb.add(bt);
    panel.add(panb);
    add(panel, "South");
    toutRecalculer();
    validate();
  }


  /**
   * Quand un texte est entré dans le champ, il est copié dans la cellule sélectionnée ;
   * s'il commence par = c'est une expression dont le résultat est affiché.
   * Une expression entrée dans une cellule de la première ligne est recopiée
   * dans toutes les autres cellules de sa colonne, en incrémentant les numéros
   * de lignes des cellules qu'elle utilise ;
   * c'est pour mettre rapidement des numéros dans les lignes par exemple.
   */
  public void actionChamp() {
    if (selr == -1 || selc == -1)
      return; // Rien n'est sélectionné
    String s = champ.getText();
    // This also returns when nothing changed, which matters because IL calls it on every new
    // selection.
    if (s.equals(valeurs[selc][selr]))
      return;
    // valeurs keeps what was typed, formula included; the table shows only the computed value.
    valeurs[selc][selr] = s;
    String affichage;
    if (s.startsWith("=")) {
      s = s.substring(1).trim(); // Enlever le = et les espaces
      if (!"".equals(s)) {
        Parametre p = parser(ajParentheses(s));
        Double d = p.evaluer();
        if (d == null) {
          affichage = "";
        } else {
          affichage = joliFormattage(d.doubleValue(), 8);
        }
      } else {
        affichage = "";
      }
    } else {
      affichage = s;
    }
    table.setElement(selr, selc, affichage);
    toutRecalculer();
    table.requestFocus();
    copieAuto();
  }

  /**
   * On copie le texte entré dans la cellule sélectionnée dans les cellules suivantes.
   */
  public void copieAuto() { // appelé à partir de actionChamp
    // On vérifie qu'on est sur la première ligne et que le texte contient =
    // et on copie le texte de cette cellule en le modifiant s'il est au format =A1+A2
    // par exemple, ou =sin(B1)
    // s'il y a moyenne(B1) par exemple on laisse tel quel sans modifier.
    String texte = valeurs[selc][selr];
    if (selr != 0)
      return;
    if (texte != null && texte.startsWith("=")) {
      // An average refers to a whole column, so it is not copied down.
      if (texte.indexOf("moyenne(") != -1)
        return;
      // Remplacer éventuellement les noms de cellules par A1
      for (int c = 1; c < texte.length(); c++) {
        char lettre = texte.charAt(c - 1); // caractère avant
        if (lettre >= 'a' && lettre <= 'z' || lettre >= 'A' && lettre <= 'Z')
          continue; // C'est une autre lettre
        for (int col = 0; col < colonnes.length; col++) {
          char lettresuivante = ' ';
          if (c + colonnes[col].length() < texte.length()) {
            lettresuivante = texte.charAt(c + colonnes[col].length());
          }
          if (lettresuivante >= 'a' && lettresuivante <= 'z'
            || lettresuivante >= 'A' && lettresuivante <= 'Z'
            || lettresuivante >= '0' && lettresuivante <= '9')
            continue; // on saute si le mot est au milieu d'un autre mot
          if (colonnes[col] == null
            || texte.length() < c + colonnes[col].length())
            continue;
          if (colonnes[col].equals(texte.substring(c, c + colonnes[col].length()))) {
            texte = texte.substring(0, c) + (char) ('A' + col) + "1" + texte.substring(c + colonnes[col].length());
            break;
          }
        }
      }
      // Row 0 keeps the formula rewritten with cell names, so an edit of that cell starts from it.
      valeurs[selc][selr] = texte;
      // on a remplacé éventuellement les mots par des noms de cellules A1
      for (int lig = 1; lig < valeurs[0].length; lig++) {
        String str = texte;
        int i = -1;
        for (int c = 0; c < str.length() - 1; c++) {
          if (Character.isLetter(str.charAt(c)))
            if (Character.isDigit(str.charAt(c + 1))) {
              i = c;
              break;
            }
        }
        // i is a letter position. Only a run of digits right after it is shifted, so a letter
        // followed by a non-digit, as in a function name, is left unchanged, and so is the
        // exponent of a number (E or e right after a digit, as the parser reads it).
        while (i != -1) {
          int c;
          for (c = i + 1; c < str.length(); c++) {
            if (str.charAt(c) < '0' || str.charAt(c) > '9')
              break;
          }
          boolean exposant = i > 0 && "Ee".indexOf(str.charAt(i)) != -1 && Character.isDigit(str.charAt(i - 1));
          if (c > i + 1 && !exposant) {
            int val = -1;
            try {
              val = Integer.parseInt(str.substring(i + 1, c));
            } catch (NumberFormatException e) {
              System.err.println("NumberFormatException: " + e.getMessage());
              // A digit run too long for an int stops the copy; rows not yet reached keep their
              // old text.
              return;
            }
            str = str.substring(0, i + 1) + (val + lig) + str.substring(c);
          }
          for (c = i + 1; c < str.length(); c++) {
            if (str.charAt(c) >= 'a' && str.charAt(c) <= 'z')
              break;
            if (str.charAt(c) >= 'A' && str.charAt(c) <= 'Z')
              break;
          }
          if (c >= str.length()) {
            i = -1;
          } else { // position de la prochaine lettre
            i = c;
          }
        }
        valeurs[selc][lig] = str;
        // The table holds the formula text only until toutRecalculer below replaces it with the
        // value.
        table.setElement(lig, selc, str);
      }
      toutRecalculer();
    }
  }


  

  /**
   * Gives null for a null or non-numeric string, so callers can skip the cell instead of failing.
   */
  private Double doubleOuNull(String valeur) {
    if (valeur == null) {
      return null;
    } else {
      try {
        return new Double(valeur);
      } catch (NumberFormatException e) {
        return null;
      }
    }
  }
  
  /**
   * Traçage du graphe.
   * On convertit les valeurs en nombre, les valeurs non numériques ne sont pas tracées.
   */
  public void affGraphe(int colx, int coly, boolean connection) {
    this.colx = colx;
    this.coly = coly;
    // colx et coly sont les indices des colonnes sélectionnées
    // dans le tableau colonnes[]
    String X, Y;
    X = colonnes[colx];
    Y = colonnes[coly]; // noms des colonnes
    String vX[] = valeurs[colx];
    String vY[] = valeurs[coly]; // valeurs des colonnes
    int i;
    vx = new Double[vX.length];
    vy = new Double[vY.length]; // tableaux de valeurs Double qui
    // peuvent être calculées dynamiquement
    try {
      for (i = 0; i < vX.length; i++) {
        if (vX[i].startsWith("=")) {
          vx[i] = calculer(vX[i]);
        } else {
          vx[i] = doubleOuNull(vX[i]);
        }
      }
      for (i = 0; i < vY.length; i++) {
        if (vY[i].startsWith("=")) {
          vy[i] = calculer(vY[i]);
        } else {
          vy[i] = doubleOuNull(vY[i]);
        }
      }
    } catch (NumberFormatException e) {
       System.err.println("NumberFormatException: " + e.getMessage());
    }
    removeAll();
    plot = new Plot();
    add(plot, "Center");
    plot.setMarksStyle("cross");
    plot.setConnected(connection);
    plot.setXLabel(X);
    plot.setYLabel(Y);
    // When the x column has no numeric value and there are at least two rows, rows are numbered 1,
    // 2, … and the x cell text becomes the tick label.
    boolean autoX = true;
    if (vx.length < 2)
      autoX = false;
    for (i = 0; i < vx.length; i++)
      if (vx[i] != null)
        autoX = false;
    if (autoX) {
      // pas de colonne x, on met les numéros de lignes
      for (i = 0; i < vx.length; i++) {
        vx[i] = new Double(i + 1);
        plot.addXTick(vX[i], i + 1);
      }
    }
    for (i = 0; i < vx.length; i++)
      if (vx[i] != null && vy[i] != null)
        plot.addPoint(0, vx[i].doubleValue(), vy[i].doubleValue(), true);
    plot.addMouseMotionListener(new MML());
    Container panel = new Panel(new GridLayout(2, 1));
    labcoord = new Label();
    panel.add(labcoord);
    Container panb = new Panel(new FlowLayout());
    bfit = new Button("Ajustement");
    bfit.addActionListener(this);
    bfit.setActionCommand("fit");
    panb.add(bfit);
    panb.add(new Label("fit: a="));
    tffita = new TextField(6);
    panb.add(tffita);
    panb.add(new Label(" b="));
    tffitb = new TextField(6);
    panb.add(tffitb);
    bdroite = new Button("Tracer");
    bdroite.addActionListener(this);
    bdroite.setActionCommand("droite");
    // Dataset 0 holds the points and dataset 1 is kept for the fit, so tracerDroite starts its
    // lines at 2.
    numdroite = 1;
    panb.add(bdroite);
    Button bt = new Button("Revenir au tableau");
    bt.addActionListener(this);
    bt.setActionCommand("tableau");
    panb.add(bt);
    panel.add(panb);
    add(panel, "South");
    plot.setVisible(true);
    validate();
  }

  /**
   * returns a nice string with nsign significant numbers.
   */
  public String joliFormattage(double a, int nsign) {
    if (a == 0.)
      return "0.0"; // le logarithme de 0 n'est pas défini
    double shift = Math.pow(10., nsign);
    int exp = (int) Math.floor(Math.log(Math.abs(a)) / Math.log(10.));
    double l = a / Math.pow(10., exp);
    String s;
    double l1;
    if (exp == 0) {
      l1 = Math.round(l * shift) / shift;
      s = "" + l1;
    } else if (exp == 1) {
      l1 = Math.round(l * shift) / (shift / 10.);
      s = "" + l1;
    } else if (exp == -1) {
      String sig = "";
      if (l < 0.)
        sig = "-";
      l1 = Math.abs(Math.round(l * shift));
      // The int cast holds the mantissa times 10^nsign only while that stays below 2^31, so nsign
      // must be at most 8. A mantissa that rounds up to 10 (0.99999...) gives 1.0.
      s = (l1 >= 10 * shift) ? sig + "1.0" : sig + "0." + ((int) l1);
    } else {
      l1 = Math.round(l * shift) / shift;
      s = l1 + "E" + exp;
    }
    return s;
  }

  /**
   * Tracé d'une droite donnée par les paramètres a et b de la formule y=ax+b
   * avec la constante tffita pour le coefficient directeur et tffitb pour le point d'ordonnée à l'origine.
   */
  public void tracerDroite() {
    double a, b;
    String saisiea, saisieb;
    Double A, B;
    saisiea = tffita.getText();
    saisieb = tffitb.getText();
    A = doubleOuNull(saisiea);
    B = doubleOuNull(saisieb);
    if (A == null || B == null)
      return;
    numdroite++;
    plot.setMarksStyle("none", numdroite); // sans marques
    plot.setConnected(true);
    a = A.doubleValue();
    b = B.doubleValue();
    plot.setMarksStyle("none", 1); // sans marques
    plot.setConnected(true);
    int i;
    for (i = 0; i < vx.length; i++) {
      if (vx[i] != null) {
        double X = vx[i].doubleValue();
        double Y;
        Y = a * X + b;
        plot.addPoint(numdroite, X, Y, true);
      }
    }
  }

  /**
   * Régression linéaire sur les points du graphe.
   */
  public void doFit() {
    int n, i, j;
    for (i = j = 0; i < vx.length; i++) {
      if (vx[i] != null && vy[i] != null)
        j++;
    }
    n = j;
    double[] x = new double[n];
    double[] y = new double[n];
    for (i = j = 0; i < vx.length; i++) {
      if (vx[i] != null && vy[i] != null) {
        x[j] = vx[i].doubleValue();
        y[j] = vy[i].doubleValue();
        j++;
      }
    }
    double[] ccs = fit(x, y);
    plot.setMarksStyle("none", 1); // sans marques
    plot.setConnected(true);
    for (i = 0; i < x.length; i++) {
      double Y = ccs[0] * x[i] + ccs[1];
      plot.addPoint(1, x[i], Y, true);
    }
    tffita.setText(joliFormattage(ccs[0], 3));
    tffitb.setText(joliFormattage(ccs[1], 3));
    bfit.setEnabled(false);
    validate();
  }

  /**
   * Regression linéaire de la forme y=a*x+b
   */
  public double[] fit(double x[], double y[]) {
    int i, n = x.length;
    double sx, sy, sxx, syy, sxy;

    sx = 0.;
    for (i = 0; i < n; i++)
      sx += x[i];
    sy = 0.;
    for (i = 0; i < n; i++)
      sy += y[i];
    sxx = 0.;
    for (i = 0; i < n; i++)
      sxx += x[i] * x[i];
    syy = 0.;
    for (i = 0; i < n; i++)
      syy += y[i] * y[i];
    sxy = 0.;
    for (i = 0; i < n; i++)
      sxy += x[i] * y[i];
    double[] ccs = new double[2];
    ccs[0] = (n * sxy - sx * sy) / (n * sxx - sx * sx);
    ccs[1] = (sy * sxx - sx * sxy) / (n * sxx - sx * sx);
    return ccs;
  }

  /**
   * Gérer les clics sur les boutons.
   */
  public void actionPerformed(ActionEvent e) {
    String cmd = e.getActionCommand();
    if ("tableau".equals(cmd)) {
      affTable();
    } else if ("tracer".equals(cmd)) {
      int colx = xchoice.getSelectedIndex();
      int coly = ychoice.getSelectedIndex();
      connection = check.getState();
      affGraphe(colx, coly, connection);
    } else if ("fit".equals(cmd)) {
      doFit();
    } else if ("droite".equals(cmd)) {
      tracerDroite();
    }
  }

  /**
   * Ajoute les parenthèses manquantes autour des sous-expressions (non compris pour les fonctions).
   */
  public String ajParentheses(String s) {
    int pos;
    String operateurs = "^/*-+";
    for (int o = 0; o < operateurs.length(); o++) {
      char op = operateurs.charAt(o);
      pos = s.indexOf(op);
      // A '-' or '+' right after another operator or after E/e is a sign, not an operator, so
      // "1E-3" and "2*-3" are not split here: the search goes on to the next occurrence.
      while (pos > 0 && "^*/-+Ee".indexOf(s.charAt(pos - 1)) != -1)
        pos = s.indexOf(op, pos + 1); // fausses alertes à cause de E- ou e-
      // ou de *-
      int posp = pos; // position de l'opérateur courant
      char c;
      boolean ajouterPar;
      while (pos != -1) {
        ajouterPar = false;
        int i = posp - 1;
        if (i >= 0)
          c = s.charAt(i);
        else
          c = ' ';
        int cht = 0; // compter le niveau de sous-expression
        // Walk left over the left operand, skipping whole parenthesised groups (cht is the depth).
        // Stop at an unmatched '(' or at an operator that is not a sign.
        while (i >= 0 && (cht != 0 || c != '(')) {
          if (cht == 0 && operateurs.indexOf(c) != -1) {
            if (i > 0)
              if ("^*/-+Ee".indexOf(s.charAt(i - 1)) != -1) {
                // signe d'un exposant ou d'un opérande : on continue
              } else
                break; // ce n'est pas une fausse alerte
            else
              break;
          }
          if (c == ')') {
            cht++;
          } else if (c == '(')
            cht--;
          i--;
          if (i >= 0) {
            c = s.charAt(i);
          }
        }
        // Parentheses are added unless the operand run stops at '(' on the left and at ')' on the
        // right, that is, unless the group is already enclosed.
        if (i < 0 || operateurs.indexOf(c) != -1)
          ajouterPar = true; // on doit ajouter la parenthèse gauche
        // posG is the index just before the left operand, or -1 when it starts the text; the '('
        // goes at posG+1.
        int posG = i; // position avant la parenthèse gauche
        // vers la droite
        i = posp + 1;
        if (i >= 0)
          c = s.charAt(i);
        cht = 0;
        while (i < s.length() && (cht != 0 || c != ')')) {
          if (cht == 0 && operateurs.indexOf(c) != -1) {
            if (i > 0)
              if ("^*/-+Ee".indexOf(s.charAt(i - 1)) != -1) {
                // signe d'un exposant ou d'un opérande : on continue
              } else
                break;
            else
              break;
          }
          if (c == '(')
            cht++;
          else if (c == ')')
            cht--;
          i++;
          if (i < s.length())
            c = s.charAt(i);
        }
        if (i >= s.length() || operateurs.indexOf(c) != -1)
          ajouterPar = true;
        if (ajouterPar) { // on ajoute les 2 parenthèses
          s =
            s.substring(0, posG + 1) + "(" + s.substring(posG + 1, i) + ")" + s.substring(i);
          // The '(' inserted before the operator moves it one place right; the ')' comes after it
          // and does not.
          posp++; // décaler à cause d'une parenthèse ajoutée à gauche
        }
        // Look for the same operator after the current one; posp becomes its index in the
        // rewritten text, and pos = -1 ends the loop.
        pos = s.substring(posp + 1).indexOf(op);
        posp = pos + posp + 1;
      }
    }
    return s;
  }

  /**
   * Analyse l'expression (sans espaces inutiles normalement, et sans défauts de parenthèses, sinon risque de debord Exception)
   */
  public Parametre parser(String s) {
    // on prend le premier opérateur hors parenthèses pour la récursion (Ex: 1+2+3 -> 1+(2+3))
    // les parenthèses manquantes sont ajoutées en amont par ajParentheses
    int pos;
    int i, pcht;
    String operateurs = "^/*-+";
    // An outer pair is removed only if it encloses the whole text. In "(1)+(2)" the depth drops
    // below zero before the end, so the pair is kept.
    if (s.charAt(0) == '(' && s.charAt(s.length() - 1) == ')') {
      boolean enleverPar = true;
      pcht = 0;
      for (i = 1; i < s.length() - 1; i++) {
        if (s.charAt(i) == '(')
          pcht++;
        else if (s.charAt(i) == ')')
          pcht--;
        if (pcht < 0) {
          enleverPar = false;
          break;
        }
      }
      if (enleverPar)
        s = s.substring(1, s.length() - 1);
    }
    pos = -1;
    pcht = 0;
    for (i = 0; i < s.length(); i++) {
      // Split at the first operator outside parentheses that is not a sign, i.e. not preceded by
      // an operator or E/e. After ajParentheses this is the operator of the outermost group.
      if (pcht == 0 && operateurs.indexOf(s.charAt(i)) != -1 && (i == 0 || "^*/-+Ee".indexOf(s.charAt(i - 1)) == -1)) {
        pos = i;
        break;
      } else if (s.charAt(i) == '(')
        pcht++;
      else if (s.charAt(i) == ')')
        pcht--;
    }
    if (pos == -1) { // unique variable ou nombre ou fonction avec 1 paramètre ou moyenne
      boolean estNombre;
      estNombre = true;
      for (i = 0; i < s.length(); i++) {
        // Text made only of digits, '.', ',', signs and spaces, with E/e only right after a digit,
        // is taken as a number.
        if ("0123456789.,-+ ".indexOf(s.charAt(i)) == -1) {
          if (s.charAt(i) == 'E' || s.charAt(i) == 'e') {
            if (i == 0)
              estNombre = false;
            else if ("0123456789".indexOf(s.charAt(i - 1)) == -1) // illégal: E ou e qui ne suit pas un chiffre
              estNombre = false;
          } else
            estNombre = false;
          if (!estNombre)
            break;
        }
      }
      if (estNombre) { // nombre
        double d = -1.;
        try {
          d = Double.parseDouble(s);
        } catch (NumberFormatException e) {
          d = 0.;
        }
        return new Nombre(d);
      } else {
        // A function call is a name, a '(' and a final ')'; a comma splits it into two arguments.
        // An unknown name gives a Fonction with f = 0, which evaluates to null.
        int parD = s.indexOf('(');
        if (parD != -1 && s.charAt(s.length() - 1) == ')') {
          Fonction f = new Fonction(s.substring(0, parD));
          int posv = 0;
          Parametre P1 = null, P2 = null;
          s = s.substring(parD + 1, s.length() - 1);
          posv = s.indexOf(',');
          if (posv != -1) {
            P1 = parser(s.substring(0, posv).trim());
            P2 = parser(s.substring(posv + 1).trim());
          } else
            P1 = parser(s.trim());
          return new Expression(f, P1, P2); // on crée la fonction à
          // partir de son nom et ses arguments
        } else { // variable
          return new Variable(s);
        }
      }
    } else { // expression formée de 2 sous-expressions
      Fonction f;
      f = new Fonction(s.charAt(pos));
      // les 2 sous-expressions p1 et p2
      String s1 = s.substring(0, pos).trim();
      // A missing left operand stands for 0, so "-5" is read as 0-5.
      if ("".equals(s1))
        s1 = "0";
      Parametre p1 = parser(s1);
      Parametre p2 = parser(s.substring(pos + 1).trim());
      return new Expression(f, p1, p2);
    }
  }

  /** classe pour gérer la fenêtre d'informations (pour l'aide par exemple). */
  static class InfoWindow extends Frame implements ActionListener {
    private final AlriVel graphe;
    /**
     * Une fenêtre d'information pour l'aide par exemple.
     */
    public InfoWindow(AlriVel graph, String titre, String infoText) {
      this.graphe=graph;
      this.setTitle(titre);
      this.setLayout(new BorderLayout());
      int nb_lignes = 5;
      // Texts over 200 characters get 10 visible lines instead of 5.
      if (infoText.length()>200) nb_lignes = 10;
      TextComponent tc = new TextArea(infoText, nb_lignes, 60, TextArea.SCROLLBARS_VERTICAL_ONLY);
      tc.setEditable(false);
      this.add("Center", tc);
      Button okbutton = new Button("OK");
      okbutton.addActionListener(this);
      Container okpanel = new Panel();
      okpanel.add(okbutton);
      this.add("South", okpanel);
      this.pack();
      // The caret is set after pack so the text shows from its start.
      tc.setCaretPosition(0);
      this.addWindowListener(new WindowAdapter() {
	  public void windowClosing(WindowEvent evt) { setVisible(false); dispose(); }} );
    }
    /**
     * Fermer en cliquant sur OK.
     */
    public void actionPerformed(ActionEvent evt) {
      this.setVisible(false);
      this.dispose();
    }
  } // class InfoWindow

  /**
   * Fonctions binaires telles que +-/*^ ou unaires comme : tan sin exp log ln etc
   * Les fonctions unaires sont évaluées comme des opérations binaires dont le second paramètre est ignoré.
   */
  class Fonction {
    int f;
    static final int plus = 1, moins = 2, multiplication = 3, division = 4, puissance = 5, log = 6, ln = 7, exp = 8, sin = 9, cos = 10, tan =
      11, asin = 12, acos = 13, atan = 14, abs = 15, sqrt = 16, pent = 17, pfrac = 18, moyenne = 19;
    // classe pour les fonctions binaires et unaires
    // constructeur à partir d'une opération binaire +,-,*,/,^:
    // plus,moins,multiplication,division,puissance:
    public Fonction(char signe) {
      switch (signe) {
        case '+' :
          f = plus;
          break;
        case '-' :
          f = moins;
          break;
        case '*' :
          f = multiplication;
          break;
        case '/' :
          f = division;
          break;
        case '^' :
          f = puissance;
          break;
        default :
          // 0 matches no case in evaluer, which then returns null.
          f = 0;
      }
    }
    public Fonction(String F) {
      if ("log".equals(F))
        f = log;
      else if ("ln".equals(F))
        f = ln;
      else if ("exp".equals(F))
        f = exp;
      else if ("sin".equals(F))
        f = sin;
      else if ("cos".equals(F))
        f = cos;
      else if ("tan".equals(F))
        f = tan;
      else if ("asin".equals(F))
        f = asin;
      else if ("acos".equals(F))
        f = acos;
      else if ("atan".equals(F))
        f = atan;
      else if ("abs".equals(F))
        f = abs;
      else if ("sqrt".equals(F))
        f = sqrt;
      else if ("pent".equals(F))
        f = pent;
      else if ("pfrac".equals(F))
        f = pfrac;
      else if ("moyenne".equals(F))
        f = moyenne; // moyenne d'une colonne
      else
        f = 0; // fonction inconnue
    }
    public Double evaluer(double p1, double p2) {
      double r; // résultat
      switch (f) {
        case plus :
          r = p1 + p2;
          break;
        case moins :
          r = (p1 - p2);
          break;
        case multiplication :
          r = p1 * p2;
          break;
        case division :
          r = p1 / p2;
          break;
        case puissance :
          r = (Math.pow(p1, p2));
          break;
        case log :
          r = Math.log(p1) / Math.log(10.);
          break;
        case ln :
          r = Math.log(p1);
          break;
        case exp :
          r = Math.exp(p1);
          break;
        case sin :
          r = Math.sin(p1);
          break;
        case cos :
          r = Math.cos(p1);
          break;
        case tan :
          r = Math.tan(p1);
          break;
        case asin :
          r = (Math.asin(p1));
          break;
        case acos :
          r = (Math.acos(p1));
          break;
        case atan :
          r = (Math.atan(p1));
          break;
        case abs :
          r = (Math.abs(p1));
          break;
        case sqrt :
          r = (Math.sqrt(p1));
          break;
        case pent :
          r = (Math.floor(p1));
          break; // partie entière
        case pfrac :
          r = p1 - Math.floor(p1);
          break; // partie fractionnaire
        default :
          return null;
      }
      return new Double(r);
    }
  }; // class Fonction

  interface Parametre {
    public Double evaluer();
  }
  static class Nombre implements Parametre {
    double d;
    public Nombre(double d) {
      this.d = d;
    }
    public Double evaluer() {
      return new Double(d);
    }
  }
  class Variable implements Parametre {
    String n;
    public Variable(String nom) {
      n = nom;
    }
    /**
     * Names are resolved in this order: the constants e and pi, a cell name like B3, then a column
     * title, which stands for the first cell of its column.
     */
    public Double evaluer() {
      if (n == null)
        return null;
      else if ("e".equals(n)) {
        return new Double(Math.E);
      } else if ("pi".equals(n)) {
        return new Double(Math.PI);
      }
      String cellule = n; // nom de la cellule, A1 pour un titre
      String contenu = valeurCellule(n);
      if (contenu==null) {
        for (int col=0;col<colonnes.length;col++) {
          if (n.equals(colonnes[col])) {
            cellule = (char)('A'+col)+"1";
            contenu = valeurCellule(cellule);
            break;
          }
        }
      }
      if (contenu == null)
        return null;
      else if (contenu.startsWith("=")) {
        cellule = cellule.toUpperCase();
        int numcol = cellule.charAt(0) - 'A';
        int numlig = -1;
        try {
          numlig = Integer.parseInt(cellule.substring(1)) - 1;
        } catch (NumberFormatException e) {
          System.err.println("NumberFormatException: " + e.getMessage());
          return null;
        }
        contenu = table.getElement(numlig, numcol);
        if (contenu == null)
          return null;
      }
      try {
        return (new Double(contenu));
      } catch (NumberFormatException e) {
        System.err.println("NumberFormatException: " + e.getMessage());
        return null;
      }
    }
  } // class Variable

  /**
   * Expression (dont on va évaluer le résultat).
   */
  class Expression implements Parametre {
    // c'est la classe principale pour l'évaluation du nombre,
    // c'est le résultat final de l'analyse de l'expression
    public Expression(Fonction F, Parametre P1, Parametre P2) {
      fct = F;
      p1 = P1;
      p2 = P2;
    }
    Fonction fct;
    Parametre p1, p2;
    public Double evaluer() {
      // moyenne takes a column, not a value. A single letter in either case is the column of that
      // letter when the table has it; anything else is matched against the titles, and no match
      // gives null.
      if (fct.f == Fonction.moyenne) {
        if (!(p1 instanceof Variable))
          return null;
        String col = ((Variable) p1).n;
        int colnum = -1;
        if (col.length()==1) {
          char ch = Character.toUpperCase(col.charAt(0));
          if (ch >= 'A' && ch < 'A' + valeurs.length) {
            colnum = ch - 'A';
          }
        }
        if (colnum==-1) { // noms de colonnes
          for (int cl=0;cl<colonnes.length;cl++) {
            if (col.equals(colonnes[cl])) colnum=cl;
          }
        }
        if (colnum == -1)
          return null;
        else
          return new Double(moyenne(colnum));
      }
      if (p2 == null) { // calcul de la fonction unaire
        Double a1;
        a1 = p1.evaluer();
        if (a1 == null) {
          return null;
        } else {
          return fct.evaluer(a1.doubleValue(), 0); // second paramètre non utilisé
        }
      } else { // calcul de la fonction binaire
        Double a1, a2;
        a1 = p1.evaluer();
        a2 = p2.evaluer();
        // Any null operand, such as an empty or text cell, makes the whole expression null.
        if (a1 == null || a2 == null)
          return null;
        else
          return fct.evaluer(a1.doubleValue(), a2.doubleValue());
      }
    }
  } // class Expression

  /**
   * Retourne le contenu d'une cellule, donné sous la forme A1 ou B3 par exemple, ou null si n ou la cellule est non valable.
   */
  public String valeurCellule(String n) {
    if (n.length() < 2)
      return null;
    n = n.toUpperCase();
    // Letter and number are 1-based: "B3" is valeurs[1][2], the raw text, which may be a formula.
    // A tail that is not an integer, as in most column titles, prints a NumberFormatException
    // message and gives null.
    int numcol = n.charAt(0) - 'A' + 1;
    int numlig = -1;
    try {
      numlig = Integer.parseInt(n.substring(1));
    } catch (NumberFormatException e) {
      System.err.println("NumberFormatException: " + e.getMessage());
      return null;
    }
    if (numcol < 1 || numcol > valeurs.length || numlig < 1 || numlig > valeurs[0].length)
      return null;
    return valeurs[numcol - 1][numlig - 1];
  }

  /**
   * X must start with '='; an empty formula gives null.
   */
  public Double calculer(String X) {
    X = X.substring(1).trim();
    if ("".equals(X))
      return null;
    return parser(ajParentheses(X)).evaluer();
  }

  /**
   * Calcul et écriture dans les cellules
   */
  public void toutRecalculer() {
    for (int i = 0; i < valeurs.length; i++) {
      int j;
      for (j = 0; j < valeurs[i].length; j++) {
        String X = valeurs[i][j];
        if (X.startsWith("=")) {
          Double d = calculer(X);
          // An expression that cannot be evaluated shows as an empty cell; valeurs keeps the
          // formula.
          if (d == null)
            X = "";
          else
            X = joliFormattage(d.doubleValue(), 8);
          table.setElement(j, i, X);
        }
      }
    }
  }

  /**
   * Boîte de dialogue d'aide.
   */
  class ALAide implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      Component iw = new InfoWindow(AlriVel.this, "Aide", texte_aide);
      Point location = getLocationOnScreen();
      iw.setLocation(location.x + 50, location.y + 50);
      iw.setVisible(true);
    }
  }

  /**
   * Montrer les coordonnées lorsque le curseur est dans le graphe.
   */
  class MML implements MouseMotionListener {
    public void mouseMoved(MouseEvent evt) {
      double pos[] = plot.getPointCoordinates(evt.getX(), evt.getY());
      labcoord.setText("x=" + joliFormattage(pos[0], 3) + "  y=" + joliFormattage(pos[1], 3));
      validate();
    }
    public void mouseDragged(MouseEvent evt) {
    }
  }

  /**
   * Actions du champ de saisie de texte.
   */
  class ALChamp implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      actionChamp();
    }
  }

  /**
   * Actions quand on sélectionne une cellule dans le tableau.
   */
  class ALTable implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      selr = table.getSelRowIndex();
      selc = table.getSelColumnIndex();
      champ.requestFocus(); // pour que le champ de texte soit directement prêt à l'emploi
    }
  }

  /**
   * Sélection de cellule avec la souris.
   */
  class IL implements ItemListener {
    public void itemStateChanged(ItemEvent evt) {
      if (evt.getStateChange() == ItemEvent.SELECTED) {
        // Commit the field to the cell selected until now, before selr and selc move to the new
        // cell.
        actionChamp();
        Object s[] = table.getSelectedObjects();
        if (s.length > 0) {
          TElement te = (TElement) s[0];
          selr = te.getRow();
          selc = te.getColumn();
          nomCellule.setText(""+((char)('A'+selc))+""+(selr+1) + " "); // label à gauche du champ indiquant la nomation A1 ou B3 par exemple
          // The field shows the raw text, so a formula appears with its '='.
          champ.setText(valeurs[selc][selr]);
          table.requestFocus();
        }
      }
    }
  }

  /**
   * Touches de clavier pour se déplacer dans le tableau.
   */
  static class TableKeys extends KeyAdapter {
    private final AlriVel graphe;
    TableKeys(AlriVel graph) {
      graphe=graph;
    }

    public void keyPressed(KeyEvent evt) {
      switch (evt.getKeyCode()) {
        case KeyEvent.VK_UP :
          move(-1, 0);
          break;
        case KeyEvent.VK_DOWN :
          move(1, 0);
          break;
        case KeyEvent.VK_LEFT :
          move(0, -1);
          break;
        case KeyEvent.VK_RIGHT :
          move(0, 1);
          break;
        case KeyEvent.VK_ENTER :
          graphe.champ.requestFocus();
          break;
      }
    }
    /** On se décale d'un nombre kh de lignes et kv de colonnes. */
    public void move(int kh, int kv) {
      Object s[] = graphe.table.getSelectedObjects();
      if (s != null)
        if (s.length > 0) {
          int r, c;
          TElement te = (TElement) s[0]; 
          r = te.getRow();
          c = te.getColumn();
          // A move that would leave the table is ignored; valeurs[0].length is the row count.
          if (r + kh >= 0 && r + kh < graphe.valeurs[0].length)
            if (c + kv >= 0 && c + kv < graphe.valeurs.length) {
              if (kh != 0) {
                graphe.table.selectRow(r);
                graphe.table.selectRow(r + kh);
              }
              if (kv != 0) {
                graphe.table.selectColumn(c);
                graphe.table.selectColumn(c + kv);
              }
              graphe.selr = r + kh;
              graphe.selc = c + kv;
              graphe.nomCellule.setText(""+((char)('A'+graphe.selc))+""+(graphe.selr+1) + " ");
              graphe.champ.setText(graphe.valeurs[graphe.selc][graphe.selr]);
            }
        }
    }
  }

  /**
   * Calcule la moyenne de la colonne indiquée.
   */
  public double moyenne(int col) {
    int nbv = 0;
    double somme = 0.;
    double v;
    for (int lig=0;lig<valeurs[col].length;lig++) {
      String x = valeurs[col][lig];
      if (x != null) {
        if (x.startsWith("=")) {
          x = table.getElement(lig, col);
        }
        Double dv = doubleOuNull(x);
        if (dv != null) {
          v = dv.doubleValue();
          somme += v;
          nbv++;
        }
      }
    }
    v = somme / nbv;
    return v;
  }
} // class AlriVel
