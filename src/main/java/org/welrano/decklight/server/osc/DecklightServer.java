/*
 * Exposes a DecklightImpl engine to OSC clients over a UDP or TCP server port, and sends the
 * engine's events back to them. handle checks the address and registers any unknown sender in the
 * shared clients set, sending it a welcome log message. It then routes the third address part to a
 * private method that casts the positional arguments and calls the engine; cast, index and null
 * failures become OSC error codes. Engine callbacks are converted with Cromagnon and broadcast
 * under "/PitchTech/" to every registered client. main reads the command line and starts one
 * server.
 */
package org.welrano.decklight.server.osc;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.welrano.decklight.Version;
import org.welrano.decklight.bridge.BounceletInfo;
import org.welrano.decklight.bridge.LogMessage;
import org.welrano.decklight.bridge.PitchTechInfo;
import org.welrano.decklight.bridge.PlayState;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.server.DecklightImpl;
import org.welrano.osc.IOSCHandler;
import org.welrano.osc.IOSCTransport;
import org.welrano.osc.OSCException;
import org.welrano.osc.OSCPeer;
import org.welrano.osc.OSCTransportTCPServer;
import org.welrano.osc.OSCTransportUDP;

public class DecklightServer implements IOSCHandler, PitchTechInfo {

    /**
     * The first placeholder takes the time-of-day salutation and the second takes the spelled or
     * numeric ordinal of the connection.
     */
    private static final String WELCOME_MESSAGE = "Good %s, prof. Drake. I'm ready for my %s lesson.";
    private final OSCPeer server;
    private final DecklightImpl decklight;
    /**
     * Type infos keyed by name, filled once in the constructor; addBouncelet resolves names here
     * instead of asking the engine each time.
     */
    private final Map<String, BounceletInfo> bounceletTypes = new HashMap<String, BounceletInfo>();
    /**
     * Every read and write of this set happens while synchronized on the set itself, because
     * handle and broadcast can run on different threads.
     */
    private final Set<SocketAddress> clients = new HashSet<SocketAddress>();
    /**
     * When set, a "byebye" command also calls byebye on the engine instead of only unregistering
     * the client.
     */
    private final boolean slave;
    /**
     * Counts registrations and is never decremented, so a client that says byebye and later sends
     * again is welcomed with a new ordinal.
     */
    private int connectionCount = 0;

    public DecklightServer(int portNum, boolean isTcp, boolean slave)
            throws IOException {
        IOSCTransport transport;
        // TCP uses a listening server transport; otherwise one UDP socket on the same port serves
        // all peers.
        if (isTcp) {
            transport = new OSCTransportTCPServer(portNum);
        } else {
            transport = new OSCTransportUDP(portNum);
        }

        server = new OSCPeer(transport);
        // DecklightImpl is built with this as its callback target, so its callbacks can already
        // broadcast; the clients set is a field initializer and is ready by then.
        this.slave = slave;
        decklight = new DecklightImpl(this);
        for (BounceletInfo b : decklight.getBounceletTypeInfos()) {
            bounceletTypes.put(b.getName(), b);
        }
        // Commands are handled only once the engine and the type cache are ready.
        server.installHandler("/Decklight4", this);
    }

    /**
     * Returns null when the address has fewer than three parts. Otherwise address[1] is the
     * container name and address[2] is the command. A non-null array is the reply.
     */
    @Override
    public Object[] handle(SocketAddress peer, String[] address, int addrIdx,
            StringBuilder typeString, long timestamp, Object... args)
            throws OSCException {
        if (address.length <= 2) {
            return null;
        }

        // A wrong container name is only reported; the command still runs.
        if (!address[1].equals("/Decklight4".substring(1))) {
            System.err.println("Command received under \"" + address[1]
                               + "\" instead of \""
                               + "/Decklight4".substring(1) + "\"");
        }
        // Registration comes before dispatch, so even an unknown command or a byebye from a new
        // peer first triggers a welcome message.
        synchronized (clients) {
            if (!clients.contains(peer)) {
                registerNewClient(peer);
            }
        }

        try {
            String command = address[2];

            // The engine sees "commit" at the time given in the argument; the reply is an empty
            // array.
            if (command.equals("commit")) {
                commit(args);
            } else if (command.equals("getTime")) {
                return getTime();
            } else if (command.equals("getBounceletTypes")) {
                return getBounceletTypes();
            } else if (command.equals("getTypeInfo")) {
                return getTypeInfo(args);
            } else if (command.equals("getTypeSkill")) {
                return getTypeSkill(args);
            } else if (command.equals("listenToOutputPort")) {
                listenToOutputPort(args);
            } else if (command.equals("venerateProfDrake")) {
                // accepted, nothing to do
            } else if (command.equals("addBouncelet")) {
                addBouncelet(args);
            } else if (command.equals("removeBouncelet")) {
                removeBouncelet(args);
            } else if (command.equals("addConnection")) {
                addConnection(args);
            } else if (command.equals("removeConnection")) {
                removeConnection(args);
            } else if (command.equals("setPlayState")) {
                setPlayState(args);
            } else if (command.equals("setInput")) {
                setInput(args);
            } else if (command.equals("byebye")) {
                // A peer that says byebye is dropped from broadcasts until its next message
                // registers it again.
                if (slave)
                    decklight.byebye();
                synchronized (clients) {
                    clients.remove(peer);
                }
            } else {
                throw new OSCException(OSCException.Error.undefined);
            }

            // Commands without a result still reply with an empty array rather than null.
            return new Object[0];
        } catch (OSCException ex) {
            // Rethrown unchanged so the specific codes set by the helpers are not turned into
            // "failed" by the final catch.
            throw ex;
        } catch (ClassCastException ex) {
            // Each argument is cast positionally, so a wrongly typed argument becomes "mismatch"
            // and too few arguments become "missing".
            throw new OSCException(OSCException.Error.mismatch);
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new OSCException(OSCException.Error.missing);
        } catch (NullPointerException ex) {
            throw new OSCException(OSCException.Error.corrupt);
        } catch (IllegalArgumentException ex) {
            // This also covers NumberFormatException and other subclasses thrown by the engine.
            throw new OSCException(OSCException.Error.failed);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new OSCException(OSCException.Error.failed);
        }
    }

    private static String getSalutation() {
        Calendar now = Calendar.getInstance();
        int hours = now.get(Calendar.HOUR_OF_DAY);
        // Hours 23 to 4 give Night, 18 to 22 give Evening, 12 to 17 give Afternoon, and 5 to 11
        // give Morning.
        if (hours >= 23 || hours <= 4) {
            return "Night";
        }
        if (hours >= 18) {
            return "Evening";
        }
        if (hours >= 12) {
            return "Afternoon";
        }
        return "Morning";
    }

    /**
     * Called only from handle while it holds the lock on clients.
     */
    private void registerNewClient(SocketAddress peer) {
        clients.add(peer);
        connectionCount++;
        final int units = connectionCount % 10;
        final int tens = (connectionCount / 10) % 10;
        String index;
        // Connections 1 to 3 are spelled out. From then on, 21 gives units 1 and tens 2, so
        // "21st". 12 gives tens 1, so "12th". 113 also gives tens 1, so "113th".
        if (connectionCount <= 3)
            index = new String[]{"first", "second", "third"}[connectionCount
                                                             - 1];
        else if (units >= 1 && units <= 3 && tens != 1) {
            index = connectionCount
                    + new String[]{"st", "nd", "rd"}[units - 1];
        } else {
            index = connectionCount + "th";
        }
        String text = String.format(WELCOME_MESSAGE, getSalutation(), index);
        LogMessage message = new LogMessage(Level.INFO,
                LogMessage.LocationType.DECKLIGHT, -1, "Information", text,
                decklight.getTime());
        // The welcome goes only to the new peer through send, not to everyone through broadcast.
        Object[] args = Cromagnon.fromLogMessage(message);
        send(peer, "logMessage", args);
    }

    private void commit(Object... args) {
        // The argument must arrive as a Long; an Integer gives a ClassCastException and so a
        // "mismatch" error.
        Long when = (Long) args[0];

        decklight.commit(when);
    }

    private Object[] getTime() {
        // Boxed as a Double in the one-element reply.
        double result = decklight.getTime();
        return new Object[]{result};
    }

    private Object[] getBounceletTypes() {
        return Cromagnon.fromStringCollection(decklight.getBounceletTypes());
    }

    private Object[] getTypeInfo(Object... args) throws OSCException {
        String name = (String) args[0];
        if (name == null) {
            throw new OSCException(OSCException.Error.infeasable);
        }

        BounceletInfo info = decklight.getBounceletTypeInfo(name);

        // An unknown type name gives an empty reply rather than an error.
        if (info == null) {
            return new Object[0];
        }

        return Cromagnon.fromBouncelet(info);
    }

    private Object[] getTypeSkill(Object... args) throws OSCException {
        String name = (String) args[0];
        if (name == null) {
            throw new OSCException(OSCException.Error.infeasable);
        }
        SkillType result = decklight.getBounceletSkillType(name);

        // The skill type is sent as its enum ordinal, so clients must use the same constant order.
        return new Object[]{result.ordinal()};
    }

    private void listenToOutputPort(Object... args) {
        int bounceletId = (Integer) args[0];
        int portNum = (Integer) args[1];
        boolean enabled = (Boolean) args[2];

        decklight.listenToOutputPort(bounceletId, portNum, enabled);
    }

    private void addBouncelet(Object... args) throws OSCException {
        int bounceletId = (Integer) args[0];
        String bounceletName = (String) args[1];
        if (bounceletName == null) {
            throw new OSCException(OSCException.Error.infeasable);
        }
        BounceletInfo info = bounceletTypes.get(bounceletName);

        decklight.addBouncelet(bounceletId, info);
    }

    private void removeBouncelet(Object... args) {
        int bounceletId = (Integer) args[0];

        decklight.removeBouncelet(bounceletId);
    }

    private void addConnection(Object... args) throws OSCException {
        int connectionId = (Integer) args[0];
        int srcId = (Integer) args[1];
        String srcName = (String) args[2];
        if (srcName == null) {
            throw new OSCException(OSCException.Error.infeasable);
        }
        int dstId = (Integer) args[3];
        String dstName = (String) args[4];
        if (dstName == null) {
            throw new OSCException(OSCException.Error.infeasable);
        }
        decklight.addConnection(connectionId, srcId, srcName, dstId, dstName);
    }

    private void removeConnection(Object... args) {
        int connectionId = (Integer) args[0];

        decklight.removeConnection(connectionId);
    }

    private void setPlayState(Object... args) {
        int stateNum = (Integer) args[0];
        long when = (Long) args[1];
        // A negative or too large ordinal throws ArrayIndexOutOfBoundsException, which handle
        // reports as "missing".
        PlayState state = PlayState.values()[stateNum];

        decklight.setPlayState(state, when);
    }

    private void setInput(Object... args) {
        int bounceletId = (Integer) args[0];
        String portName = (String) args[1];

        // The port's declared class is looked up first so Cromagnon.toValue can convert the raw
        // OSC argument to the type the port expects.
        Class<?> dataType = decklight.getInputType(bounceletId, portName);

        Object value = Cromagnon.toValue(dataType, args[2]);

        decklight.setInput(bounceletId, portName, value);
    }

    private void broadcast(String message, Object... args) {
        message = "/PitchTech/" + message;

        synchronized (clients) {
            // An explicit iterator lets a client whose send fails be removed during the loop
            // without a ConcurrentModificationException.
            for (Iterator<SocketAddress> iter = clients.iterator(); iter.hasNext(); ) {
                SocketAddress addr = iter.next();
                try {
                    server.send(addr, message, args);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    System.out.println("Removing faulty client: " + addr);
                    iter.remove();
                }
            }
        }
    }

    /**
     * Unlike broadcast, a failed send only prints the error and leaves the peer registered.
     */
    private void send(SocketAddress addr, String message, Object... args) {
        message = "/PitchTech/" + message;

        try {
            server.send(addr, message, args);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void logMessage(LogMessage message) {
        Object[] args = Cromagnon.fromLogMessage(message);
        broadcast("logMessage", args);
    }

    @Override
    public void playStateChanged(PlayState playState) {
        // Play states go out as ordinals, matching how setPlayState decodes them.
        Object[] args = new Object[]{playState.ordinal()};
        broadcast("playStateChanged", args);
    }

    @Override
    public void portValueChanged(int bounceletId, int portNum,
            boolean isOutput, Object value) {
        Object[] args = new Object[]{bounceletId, portNum, isOutput,
                                     Cromagnon.fromValue(value)};
        broadcast("portValueChanged", args);
    }

    private static void printHelpAndExit() {
        System.out.println("Usage: java -jar Decklight4.jar [port_num] [tcp|udp]");
        System.out.println(" Default port num: 61453");
        System.out.println(" Default transport: udp");
        // Exits with status 1 even when help was asked for.
        System.exit(1);
    }

    /**
     * Words may come in any order and at most two are allowed. "tcp" and "udp" pick the transport,
     * the last one winning; "slave" sets slave mode; any other word must parse as the port. For
     * example "tcp 9000" starts a TCP server on 9000, and "abc" prints help.
     */
    public static void main(String[] args) {
        if (args.length > 2) {
            printHelpAndExit();
        }
        if (args.length == 1
            && (args[0].equals("-h") || args[0].equals("--help"))) {
            printHelpAndExit();
        }
        int portNum = 61453;
        boolean isTcp = false;
        boolean slave = false;

        for (String arg : args) {
            if (arg.equalsIgnoreCase("tcp")) {
                isTcp = true;
            } else if (arg.equalsIgnoreCase("udp")) {
                isTcp = false;
            } else if (arg.equalsIgnoreCase("slave")) {
                slave = true;
            } else {
                try {
                    portNum = Integer.parseInt(arg);
                } catch (NumberFormatException ex) {
                    printHelpAndExit();
                }
            }
        }
        // The start time is taken before the version banner so the reported start time covers
        // building the server and engine.
        long clock = System.currentTimeMillis();
        System.out.println(Version.getFullAppString());
        try {
            new DecklightServer(portNum, isTcp, slave);
            System.out.println("Server started in "
                               + (System.currentTimeMillis() - clock) + "ms");
            System.out
                    .println("Good Morning, Prof. Drake. I'm ready for my first lesson.");
        } catch (IOException ex) {
            System.err.println("Failed to create server:");
            ex.printStackTrace();
        }
    }
}
