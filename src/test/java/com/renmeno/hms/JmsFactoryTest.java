/*
 * Checks the JMS connection factories that pool groups act as, set up from one webt.properties
 * file. Shared groups with jmsType topic, xaqueue or xatopic, and clustered groups over "base",
 * each hand out the matching Webt connection class, named after the group. For clustered groups,
 * taking and closing that connection moves the used count of "base" rather than of the group
 * itself. A shared group with jmsType queue, and any group with an unknown jmsType, is never
 * created, and creating one directly fails with TP error 32.
 */
package com.renmeno.hms;

import static org.junit.Assert.*;
import static tmax.webt.io.Far.group;

import java.io.File;

import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.Peer;
import tmax.webt.WebtConnectionPool;
import tmax.webt.WebtException;
import tmax.webt.io.Far;
import tmax.webt.io.SharedConnectionGroup;
import tmax.webt.util.WebtProperties;

public class JmsFactoryTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static Far far;

    @BeforeClass
    public static void init() throws Exception
    {
        far = new Far();
        // One file declares all ten groups; "sq" (queue on a shared group) and "cbad" (bogus type)
        // are expected not to exist once initProperties has run.
        Peer.properties(tmp.getRoot(), Far.lines(
            "log.dir=" + new File(tmp.getRoot(), "logs"), "monitoring.pool.interval=1",
            "enableConnectionPool=true", "connectionPool.groups=base,st,sq,sxq,sxt,cq,cbad,ct,cxq,cxt",
            group("base", far.port(), "initCapacity=1"),
            group("st", far.port(), "initCapacity=1", "jmsName=jms/st", "jmsType=topic"),
            group("sq", far.port(), "initCapacity=1", "jmsName=jms/sq", "jmsType=queue"),
            group("sxq", far.port(), "initCapacity=1", "jmsName=jms/sxq", "jmsType=xaqueue"),
            group("sxt", far.port(), "initCapacity=1", "jmsName=jms/sxt", "jmsType=xatopic"),
            cluster("cq", "queue"), cluster("cbad", "bogus"), cluster("ct", "topic"),
            cluster("cxq", "xaqueue"), cluster("cxt", "xatopic")));
        WebtProperties.initProperties();
    }

    /**
     * Builds the four lines of a clustered group over "base", with jmsName "jms/" plus the group
     * name; for example, cluster("ct", "topic") gives connectionPool.ct.jmsType=topic.
     */
    static String[] cluster(String name, String type)
    {
        String p = "connectionPool." + name;
        return new String[] {p + ".type=clustered", p + ".cluster=base", p + ".jmsName=jms/" + name, p + ".jmsType=" + type};
    }

    static Object pool(String name)
    {
        return WebtConnectionPool.getGroup(name);
    }

    /**
     * The "from" group is where the connection was really taken: the group itself for shared
     * groups, or "base" for clustered ones. Its used count must be 1 while the connection is open
     * and 0 once it is closed, which relies on each group starting with no connection in use.
     */
    static void check(Object jms, Class<?> type, String name, String from) throws Exception
    {
        WebtConnection conn = (WebtConnection) jms;
        SharedConnectionGroup g = (SharedConnectionGroup) pool(from);
        assertEquals(type, conn.getClass());
        assertEquals("jms/" + name, conn.hms);
        assertEquals(1, g.getUsedCount());
        conn.close();
        assertEquals(0, g.getUsedCount());
    }

    @Test(timeout = 10000)
    public void eachFactoryWrapsConnectionTakenFromItsGroup() throws Exception
    {
        check(((TopicConnectionFactory) pool("st")).createTopicConnection(), WebtTopicConnection.class, "st", "st");
        check(((XAQueueConnectionFactory) pool("sxq")).createXAQueueConnection(), WebtXAQueueConnection.class, "sxq", "sxq");
        check(((XATopicConnectionFactory) pool("sxt")).createXATopicConnection(), WebtXATopicConnection.class, "sxt", "sxt");
        // Clustered groups take their connection from "base", so the count is checked there.
        check(((QueueConnectionFactory) pool("cq")).createQueueConnection(), WebtQueueConnection.class, "cq", "base");
        check(((TopicConnectionFactory) pool("ct")).createTopicConnection(), WebtTopicConnection.class, "ct", "base");
        check(((XAQueueConnectionFactory) pool("cxq")).createXAQueueConnection(), WebtXAQueueConnection.class, "cxq", "base");
        check(((XATopicConnectionFactory) pool("cxt")).createXATopicConnection(), WebtXATopicConnection.class, "cxt", "base");
    }

    @Test(timeout = 10000)
    public void otherJmsTypeIsError32AndGroupNotCreated()
    {
        // These three checks depend only on what initProperties created at setup, not on the other
        // test.
        assertNull(pool("sq"));
        assertNull(pool("cbad"));
        assertNotNull(pool("cxt"));
        try {
            // Asks for a shared group with jmsType "queue", the same case as "sq" in the file,
            // here through the API.
            WebtConnectionPool.createGroup("sq2", "127.0.0.1", far.port(), null, -1, false, null, null, null, null,
                1, 1, 1, 60, false, 1, 60, 180, 60, 20, "default", false, false, 0, null, false, "jms/sq2", "queue", false);
            fail("queue on a shared group");
        } catch (WebtException e) {
            assertEquals(32, e.getTPError());
        }
        // The failed create must leave no group of that name behind.
        assertNull(pool("sq2"));
    }
}
