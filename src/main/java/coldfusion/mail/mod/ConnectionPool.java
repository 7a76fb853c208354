/*
 * Keeps idle mail Transport connections in lists grouped by a string key, each stamped with the
 * time it was returned, so a caller can reuse one instead of opening another. checkin appends to
 * the key's list, checkout takes the oldest entry from the front, and cleanup closes and drops
 * entries idle longer than a minute. All three methods synchronize on the pool instance, which
 * guards the shared map.
 */
package coldfusion.mail.mod;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.mail.MessagingException;
import javax.mail.Transport;

public class ConnectionPool
{
    /**
     * Pairs a pooled connection with the millisecond time it was checked in, which cleanup
     * compares against the current time.
     */
    protected class Server
    {
        protected Transport connection;
        protected long last;
        
        public Server(final Transport t, final long last) {
            this.connection = null;
            this.connection = t;
            this.last = last;
        }
    }
    
    private HashMap pool;
    
    public ConnectionPool() {
        this.pool = new HashMap();
    }
    
    /**
     * Returns null both for an unknown key and for a key whose list is empty, so the caller must
     * open its own connection in either case. Empty lists stay in the map.
     */
    public synchronized Transport checkout(final String key) {
        Transport tran = null;
        final LinkedList connectionList = (LinkedList)this.pool.get(key);
        if (connectionList == null) {
            return null;
        }
        if (!connectionList.isEmpty()) {
            final Server server = (Server)connectionList.removeFirst();
            tran = server.connection;
        }
        return tran;
    }
    
    /**
     * The time stamp is taken here, so idle time counts from check-in, not from when the
     * connection was first opened.
     */
    public synchronized void checkin(final String key, final Transport connection) {
        final Server svr = new Server(connection, System.currentTimeMillis());
        final LinkedList connectionList = (LinkedList)this.pool.get(key);
        if (connectionList == null) {
            final LinkedList newList = new LinkedList();
            newList.add(svr);
            this.pool.put(key, newList);
        }
        else {
            connectionList.add(svr);
        }
    }
    
    public synchronized void cleanup() {
        final int ONE_MINUTE = 60000;
        final long now = System.currentTimeMillis();
        final Iterator itPool = this.pool.keySet().iterator();
        while (itPool.hasNext()) {
            final String key = (String)itPool.next();
            final LinkedList connectionList = (LinkedList)this.pool.get(key);
            if (connectionList != null) {
                for (int i = 0; i < connectionList.size(); ++i) {
                    final Server server = (Server)connectionList.get(i);
                    // The test is strictly greater, so an entry checked in at t=0 survives a
                    // cleanup at t=60000 ms but is closed at t=60001 ms.
                    if (now - server.last > ONE_MINUTE) {
                        connectionList.remove(i);
                        // the next entry has shifted into slot i
                        --i;
                        // The entry is already out of the list, so a failing close is ignored and
                        // the sweep goes on with the remaining entries.
                        try {
                            server.connection.close();
                        }
                        catch (MessagingException ex) {}
                    }
                }
            }
        }
    }
}
