package app.tracking;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a GET to a ping URL; the answer and any failure are ignored.
 */
final class UrlSender {

  static void send(String url) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try {
        connection.getResponseCode();
      } finally {
        connection.disconnect();
      }
    } catch (IOException | RuntimeException e) {
    }
  }
}
