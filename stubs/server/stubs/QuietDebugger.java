/*
 * Host stand-in for the device's Smack debugger: XMPP.java turns Smack's debugger on, and on the
 * JVM Smack would otherwise open a Swing window. This one passes the streams through unchanged.
 * Chosen with the system property smack.debuggerClass (pom.xml).
 */
package stubs;

import java.io.Reader;
import java.io.Writer;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.packet.Packet;

public class QuietDebugger implements SmackDebugger {
    private Reader reader;
    private Writer writer;
    private final PacketListener ignore = new PacketListener() {
        public void processPacket(Packet packet) {
        }
    };

    public QuietDebugger(XMPPConnection connection, Writer writer, Reader reader) {
        this.writer = writer;
        this.reader = reader;
    }

    public void userHasLogged(String user) {
    }

    public Reader getReader() {
        return reader;
    }

    public Writer getWriter() {
        return writer;
    }

    public Reader newConnectionReader(Reader reader) {
        this.reader = reader;
        return reader;
    }

    public Writer newConnectionWriter(Writer writer) {
        this.writer = writer;
        return writer;
    }

    public PacketListener getReaderListener() {
        return ignore;
    }

    public PacketListener getWriterListener() {
        return ignore;
    }
}
