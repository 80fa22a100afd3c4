/*
 * Emails each new voicemail message to its mailbox owner. The constructor runs the asterisk
 * command "voicemail show users" and parses each output row into an extension and a message count.
 * For each extension with messages, it lists the INBOX .txt metadata files, and leerMensaje reads
 * each file's caller id, date and duration. The owner's email and caller id come from the peer
 * table through connector, and an HTML body plus the matching .wav file go out over authenticated
 * SMTP. Only after a send succeeds is leerMensaje called again with marcar true, which tags the
 * file so later runs skip it.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Voicemail {
  SqlCon connector = null;

  /**
   * All work happens here in one pass over the mailboxes. An SQL or IO failure is logged and ends
   * the pass. A failed send only skips that message. A MessagingException raised while building a
   * message propagates to main.
   */
  public Voicemail(String[] args) throws MessagingException {
    try {
      connector = new SqlCon("localhost", "pbxuser", System.getenv("DB_PASSWORD"), "pbxdb");
      String[] cmd = {
        "asterisk",
        "-rx",
        "voicemail show users"
      };
      Process p = Runtime.getRuntime().exec(cmd);
      BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line = null;
      int cant = 0;
      while ((line = in.readLine()) != null) {
        // Strips the context column so each row starts with the extension number.
        line = line.replace("default    ", "");
        // Skips header and summary rows, plus any row whose first space is at index 0 or 1 or that
        // has no space (indexOf gives -1).
        if (!line.contains("Context") && !line.contains("voicemail users") && line.indexOf(" ") > 1) {
          String extension = line.substring(0, line.indexOf(" "));
          // The count is the last token of the row: for a row ending "Ana     3" the last five
          // characters are "    3", and the text after their last space parses to 3.
          String cantidad = line.substring(line.length() - 5);
          cant = Integer.parseInt(cantidad.substring(cantidad.lastIndexOf(" ") + 1));
          if (cant > 0) {
            File buzones = new File("/var/spool/asterisk/voicemail/default/" + extension + "/INBOX/");
            FilenameFilter filtro = new FilenameFilter() {
              @Override
              public boolean accept(File buzones, String name) {
                return name.endsWith(".txt");
              }
            };
            // Each message in the inbox has a .txt metadata file next to its audio file.
            String[] arch = buzones.list(filtro);
            for (int i = 0; i < arch.length; i++) {
              String[] datos = leerMensaje("/var/spool/asterisk/voicemail/default/" + extension + "/INBOX/" + arch[i], false).split("\n");
              // leerMensaje returns "none" for sent or unreadable files, which splits to a single
              // element, so those files are skipped here.
              if (datos.length > 1) {
                // The SMTP settings go into the JVM-wide system properties, and a new Session is
                // built for each message.
                Properties props = System.getProperties();
                Authenticator auth = new SmtpAuthenticator("voicemail-service@nimbuspbx.example", System.getenv("SMTP_PASSWORD"));
                props.put("mail.smtp.host", "mail.nimbuspbx.example");
                props.put("mail.smtp.auth", "true");
                props.put("mail.smtp.port", "25");
                Session session = Session.getInstance(props, auth);
                // Escape the extension before embedding it in the SQL literal
                String extensionSql = extension.replace("\\", "\\\\").replace("'", "''");
                ResultSet res = connector.execQuery("SELECT email, callerid FROM peer WHERE usuario = '" + extensionSql + "'");
                // An owner with no peer row, or whose email lacks an "@", gets no mail, and the
                // file stays unmarked.
                if (res.first() && res.getString("email").contains("@")) {
                  // The audio name is the metadata name up to its first dot, so "msg0000.txt"
                  // attaches "msg0000.wav" from the same INBOX.
                  String audio = arch[i].substring(0, arch[i].indexOf("."));
                  StringBuilder mensaje = new StringBuilder();
                  mensaje.append("<html><body><div style=\"font-family:Verdana, Arial, Helvetica, sans-serif; font-size:13px; text-align:justify\">Apreciad@ ");
                  // Values from the database and the metadata file pass through escaparHtml before
                  // entering the HTML body.
                  mensaje.append(escaparHtml(res.getString("callerid")) + ",<br><br>");
                  mensaje.append("Tienes un nuevo mensaje en el buzón # ");
                  mensaje.append(escaparHtml(extension) + " de ");
                  // datos[0], datos[1] and datos[2] are used as caller id, date and duration,
                  // which matches when the file lists callerid, origdate and duration in that
                  // order, since leerMensaje keeps file order.
                  mensaje.append(escaparHtml(datos[0]) + " en Nimbus Centralita, con una duración de ");
                  mensaje.append(escaparHtml(datos[2]) + "; fecha ");
                  mensaje.append(escaparHtml(datos[1]) + "<br><br>");
                  mensaje.append("Adjunto encontraras el mensaje. Recuerda revisar tu buzón a través del teléfono con 7 + Tu número de extensión.<br><br>");
                  mensaje.append("Este es un servicio de <b>Nimbus Centralita</b><br><a href=\"http://www.nimbuspbx.example\">WebSite: www.nimbuspbx.example</a></div></body></html>");

                  MimeBodyPart mbp1 = new MimeBodyPart();
                  mbp1.setContent(mensaje.toString(), "text/html; charset=UTF-8");

                  MimeBodyPart mbp2 = new MimeBodyPart();
                  mbp2.attachFile("/var/spool/asterisk/voicemail/default/" + extension + "/INBOX/" + audio + ".wav");

                  MimeMessage message = new MimeMessage(session);
                  message.setFrom(new InternetAddress("voicemail-service@nimbuspbx.example", "Nimbus Centralita Services"));
                  message.setSubject("Nuevo correo de voz para " + res.getString("callerid"));
                  message.setSentDate(new Date());
                  message.addRecipient(Message.RecipientType.TO, new InternetAddress(res.getString("email"), res.getString("callerid")));
                  Multipart mp = new MimeMultipart();
                  mp.addBodyPart(mbp1);
                  mp.addBodyPart(mbp2);
                  message.setContent(mp);
                  // Marking happens only after Transport.send returns, so a message whose send
                  // fails is tried again on the next run.
                  try {
                    Transport.send(message);
                    leerMensaje("/var/spool/asterisk/voicemail/default/" + extension + "/INBOX/" + arch[i], true);
                  } catch (MessagingException ex) {
                    Logger.getLogger(Voicemail.class.getName()).log(Level.SEVERE, null, ex);
                  }
                }
                buzones = null;
                // A new query runs for each file, so its result set is closed here each time.
                res.close();
                res = null;
              }
            }
          }
        }
      }
      in.close();
      p.destroy();
    } catch (SQLException ex) {
      Logger.getLogger(Voicemail.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException ex) {
      Logger.getLogger(Voicemail.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  // Reads caller id, date and duration of a message file and, when marcar, marks it as sent;
  // returns "none" for messages already marked as sent or unreadable.
  private String leerMensaje(String archivo, boolean marcar) {
    try {
      FileInputStream fstream = new FileInputStream(archivo);
      DataInputStream in = new DataInputStream(fstream);
      BufferedReader br = new BufferedReader(new InputStreamReader(in));
      StringBuilder datos = new StringBuilder();
      StringBuilder nuevoCon = new StringBuilder();
      String strLine;
      // Lines are matched by prefix, and the three fields are appended in the order they occur,
      // newline-separated with none after duration. Every line is also copied into nuevoCon so the
      // file can be rewritten.
      while ((strLine = br.readLine()) != null) {
        if (strLine.startsWith("callerid=")) {
          datos.append(strLine.substring(9));
          datos.append("\n");
        } else if (strLine.startsWith("origdate=")) {
          datos.append(strLine.substring(9));
          datos.append("\n");
        } else if (strLine.startsWith("duration=")) {
          datos.append(strLine.substring(9));
        } else {
          // Any other line containing "category=enviado" means the message was already sent, so
          // the method returns "none" at once, even when marcar is false.
          if (strLine.contains("category=enviado")) {
            br.close();
            in.close();
            fstream.close();
            return "none";
          } else {
            // Only a line that is exactly "category=" gets the marker. A category line with any
            // other value is copied unchanged, so such a file is never tagged.
            if (strLine.equals("category=")) {
              strLine = strLine.replace("category=", "category=enviado");
            }
          }
        }
        nuevoCon.append(strLine);
        // The rewritten file uses CRLF line endings, whatever the original used.
        nuevoCon.append("\r\n");
      }
      br.close();
      in.close();
      fstream.close();
      // With marcar false, the file is only read and the fields are returned.
      if (!marcar) {
        return datos.toString();
      }
      System.out.println(archivo);
      // Overwrites the whole file with the copied lines, including the marker.
      FileWriter writer = new FileWriter(archivo);
      writer.write(nuevoCon.toString());
      writer.close();
      return datos.toString();
    } catch (IOException ex) {
      Logger.getLogger(Voicemail.class.getName()).log(Level.SEVERE, null, ex);
      // IO failures yield "none", which the caller treats as a message to skip.
      return "none";
    }
  }

  /**
   * Replaces the five HTML-special characters with entities, so "A<B" becomes "A&lt;B". Null comes
   * back as null, which StringBuilder.append then writes as "null".
   */
  private static String escaparHtml(String texto) {
    if (texto == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(texto.length());
    for (int i = 0; i < texto.length(); i++) {
      char c = texto.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Runs a single pass, and logs any MessagingException thrown while a message is built.
   */
  public static void main(String[] args) {
    try {
      new Voicemail(args);
    } catch (MessagingException ex) {
      Logger.getLogger(Voicemail.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  /**
   * Hands the fixed username and password to the mail Session whenever the SMTP server asks for
   * authentication.
   */
  class SmtpAuthenticator extends Authenticator {
    public SmtpAuthenticator(String username, String password) {
      this.username = username;
      this.password = password;
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
      return new PasswordAuthentication(username, password);
    }

    String username;
    String password;
  }
}
