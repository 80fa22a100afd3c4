/*
 * End-to-end test of Voicemail.main against a real MySQL table and an Asterisk-style spool
 * directory, with mail caught by an in-process GreenMail SMTP server. Before each test it writes
 * three peer rows and spool messages for three mailboxes. After a run it checks the mail and the
 * category lines in the .txt files. It then fixes the two bad addresses and runs again, and
 * afterwards removes the rows and spool folders.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Comparator;
import java.util.stream.Stream;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class VoicemailTest {
  /**
   * Each mailbox's messages live under SPOOL/<mailbox>/INBOX as a .txt and .wav pair.
   */
  static final String SPOOL = "/var/spool/asterisk/voicemail/default/";
  static final String BUZON = "9901";
  static final String SIN_CORREO = "9902";
  static final String CORREO_MALO = "9900";

  @Rule
  public GreenMailRule greenMail = new GreenMailRule(new ServerSetup(25, "127.0.0.1", "smtp"))
      .withConfiguration(GreenMailConfiguration.aConfig().withUser("voicemail-service@nimbuspbx.example", System.getenv("SMTP_PASSWORD")));

  @Before
  public void preparar() throws Exception {
    // Deleting first lets a rerun start from these three rows even if an earlier run left some
    // behind. "ninguno" and an address containing a space are the two unusable emails.
    sql("DELETE FROM peer WHERE usuario IN ('" + BUZON + "', '" + SIN_CORREO + "', '" + CORREO_MALO + "')",
        "INSERT INTO peer VALUES ('" + BUZON + "', 'Ana Ruiz', 'ana@example.test')",
        "INSERT INTO peer VALUES ('" + SIN_CORREO + "', 'Sin Correo', 'ninguno')",
        "INSERT INTO peer VALUES ('" + CORREO_MALO + "', 'Correo Malo', 'correo malo@example.test')");
    // Two new messages in the valid mailbox, with durations 12 and 7, so two mails are expected.
    mensaje(BUZON, "msg0000", "12");
    mensaje(BUZON, "msg0001", "7");
    mensaje(SIN_CORREO, "msg0000", "3");
    mensaje(CORREO_MALO, "msg0000", "5");
    // listed but gone, as when removed meanwhile
    Files.createSymbolicLink(Path.of(SPOOL, BUZON, "INBOX/msg0002.txt"), Path.of("borrado.txt"));
  }

  @After
  public void limpiar() throws Exception {
    sql("DELETE FROM peer WHERE usuario IN ('" + BUZON + "', '" + SIN_CORREO + "', '" + CORREO_MALO + "')");
    for (String buzon : new String[] {BUZON, SIN_CORREO, CORREO_MALO}) {
      try (Stream<Path> rutas = Files.walk(Path.of(SPOOL, buzon))) {
        // Reverse order visits children before parents, so files and the dangling link go before
        // the directories that hold them.
        rutas.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
    }
  }

  @Test
  public void enviaUnCorreoPorMensajeNuevoSoloAlBuzonConCorreo() throws Exception {
    Voicemail.main(new String[0]);

    MimeMessage[] correos = greenMail.getReceivedMessages();
    // Only msg0000 and msg0001 count, because msg0002.txt is a link to a missing file.
    assertEquals(2, correos.length);
    for (MimeMessage correo : correos) {
      assertEquals("ana@example.test", ((InternetAddress) correo.getAllRecipients()[0]).getAddress());
      assertEquals("Nuevo correo de voz para Ana Ruiz", correo.getSubject());
      MimeMultipart partes = (MimeMultipart) correo.getContent();
      String cuerpo = (String) partes.getBodyPart(0).getContent();
      String adjunto = partes.getBodyPart(1).getFileName();
      // The attachment name tells which message this is: msg0000.wav means duration 12, and any
      // other name means 7.
      String duracion = adjunto.equals("msg0000.wav") ? "12" : "7";
      // The caller ID "Luis" <5551234> is expected HTML-escaped in the body.
      assertTrue(cuerpo, cuerpo.contains("buzón # " + BUZON + " de &quot;Luis&quot; &lt;5551234&gt;"));
      assertTrue(cuerpo, cuerpo.contains("duración de " + duracion + "; fecha Thu Dec 10 09:15:02 AM UTC 2026"));
      // The attachment must carry the same four bytes that mensaje wrote.
      assertEquals("RIFF", new String(partes.getBodyPart(1).getInputStream().readAllBytes()));
    }
    assertTrue(Files.readString(Path.of(SPOOL, BUZON, "INBOX/msg0000.txt")).contains("category=enviado"));
    assertTrue(Files.readString(Path.of(SPOOL, BUZON, "INBOX/msg0001.txt")).contains("category=enviado"));

    // not sent, so not marked: sent once the box has a valid email
    assertTrue(Files.readString(Path.of(SPOOL, SIN_CORREO, "INBOX/msg0000.txt")).endsWith("category=\n"));
    assertTrue(Files.readString(Path.of(SPOOL, CORREO_MALO, "INBOX/msg0000.txt")).endsWith("category=\n"));
    sql("UPDATE peer SET email = 'luis@example.test' WHERE usuario IN ('" + SIN_CORREO + "', '" + CORREO_MALO + "')");

    Voicemail.main(new String[0]);
    // GreenMail keeps earlier mail, so 4 means two old ones plus one per fixed mailbox, with no
    // resend of the messages already marked enviado.
    assertEquals(4, greenMail.getReceivedMessages().length);
  }

  /**
   * Writes one message with an empty category and a 4-byte .wav.
   */
  static void mensaje(String buzon, String nombre, String duracion) throws Exception {
    Path inbox = Files.createDirectories(Path.of(SPOOL, buzon, "INBOX"));
    Files.writeString(inbox.resolve(nombre + ".txt"), "[message]\ncallerid=\"Luis\" <5551234>\n"
        + "origdate=Thu Dec 10 09:15:02 AM UTC 2026\nduration=" + duracion + "\ncategory=\n");
    Files.write(inbox.resolve(nombre + ".wav"), "RIFF".getBytes());
  }

  /**
   * Runs each statement in order on one connection to pbxdb, which try-with-resources closes even
   * on failure.
   */
  static void sql(String... sentencias) throws Exception {
    try (Connection con = DriverManager.getConnection("jdbc:mysql://localhost/pbxdb", "pbxuser", System.getenv("DB_PASSWORD"));
        Statement st = con.createStatement()) {
      for (String s : sentencias) {
        st.executeUpdate(s);
      }
    }
  }
}
