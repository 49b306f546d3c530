/*
 * Routes received command strings to registered listeners. There are two CommandDispatcher
 * instances, inbound and outbound. CommandReceiver feeds inbound, and the static add and remove
 * methods only affect inbound.
 */
package share_files.com.sharesdk.sockets;

import android.util.Log;

import java.util.ArrayList;

/**
 * Command 管理
 */
public class SocketHub {

    public static CommandDispatcher inbound = new CommandDispatcher();
    public static CommandDispatcher outbound = new CommandDispatcher();

    /**
     * This is static synchronized on SocketHub, while the dispatcher locks itself as well.
     */
    public static synchronized void addListener(CommandListener callback) {
        inbound.addListener(callback);
    }

    public static synchronized void removeListener(CommandListener callback) {
        inbound.removeListener(callback);
    }

    public static class CommandDispatcher {

        /**
         * Every received command is kept here. The shown code only appends to this list.
         */
        private ArrayList<String> commands = new ArrayList<>();
        private ArrayList<CommandListener> listeners = new ArrayList<>();

        public synchronized void receive(String cmd) {
            commands.add(cmd);
            // Listeners run synchronously on the caller's thread while the dispatcher lock is held
            // and the listener list is being iterated. A listener must therefore not add or remove
            // listeners from within onCommand.
            notifyListeners(cmd);
            Log.i("commands_received_", "receive cmd: "+cmd);
        }

        private void notifyListeners(String cmd) {
            for (CommandListener listener : listeners) {
                listener.onCommand(cmd);
            }
        }

        synchronized void addListener(CommandListener callback) {
            listeners.add(callback);
        }

        synchronized void removeListener(CommandListener callback) {
            listeners.remove(callback);
        }
    }


}
