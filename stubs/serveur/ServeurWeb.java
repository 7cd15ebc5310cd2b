/*
 * Remplaçant (stand-in) du serveur web d'où l'applet est chargée, qui n'est pas ici : un petit
 * serveur HTTP, sur com.sun.net.httpserver du JDK, qui sert les fichiers d'un dossier (GET) et
 * enregistre le corps d'un POST ou d'un PUT dans le fichier nommé (c'est ce qu'envoie
 * AlriVel.enregistrerTable(URL)). Il n'écoute que sur localhost.
 * Lancement : java -cp target/alrivel.jar serveur.ServeurWeb PORT DOSSIER
 */
package serveur;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class ServeurWeb {
  public static void main(String args[]) throws IOException {
    if (args.length != 2) {
      System.err.println("usage : java serveur.ServeurWeb PORT DOSSIER");
      System.exit(2);
    }
    demarrer(Integer.parseInt(args[0]), Paths.get(args[1]));
    System.out.println("ServeurWeb : http://localhost:" + args[0] + "/ sert " + args[1]);
  }

  /** Démarre le serveur sur localhost:port pour les fichiers du dossier. */
  public static HttpServer demarrer(int port, Path dossier) throws IOException {
    Path racine = dossier.toAbsolutePath().normalize();
    HttpServer serveur = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    serveur.createContext("/", echange -> {
      try (echange) {
        repondre(echange, racine);
      }
    });
    serveur.start();
    return serveur;
  }

  private static void repondre(HttpExchange echange, Path racine) throws IOException {
    Path fichier = racine.resolve(echange.getRequestURI().getPath().substring(1)).normalize();
    String methode = echange.getRequestMethod();
    if (!fichier.startsWith(racine)) {
      echange.sendResponseHeaders(403, -1);
    } else if ("GET".equals(methode)) {
      if (!Files.isRegularFile(fichier)) {
        echange.sendResponseHeaders(404, -1);
        return;
      }
      echange.sendResponseHeaders(200, Files.size(fichier));
      try (OutputStream sortie = echange.getResponseBody()) {
        Files.copy(fichier, sortie);
      }
    } else if ("POST".equals(methode) || "PUT".equals(methode)) {
      try (InputStream corps = echange.getRequestBody()) {
        Files.copy(corps, fichier, StandardCopyOption.REPLACE_EXISTING);
      }
      echange.sendResponseHeaders(204, -1);
    } else {
      echange.sendResponseHeaders(405, -1);
    }
  }
}
