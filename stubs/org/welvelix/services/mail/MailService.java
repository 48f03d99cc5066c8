// Stand-in for the platform's mail service: no mail server here, so each message is printed to
// standard output.
package org.welvelix.services.mail;

public class MailService {

  public void sendMessage(Message message) throws Exception { // NOSONAR
    System.out.println("From: " + message.getFrom());
    System.out.println("To: " + message.getTo());
    System.out.println("Subject: " + message.getSubject());
    System.out.println("Content-Type: " + message.getMimeType());
    System.out.println();
    System.out.println(message.getBody());
  }
}
