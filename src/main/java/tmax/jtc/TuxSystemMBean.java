package tmax.jtc;

import tmax.webt.jeus.TuxedoXid;

/**
 * This is the public interface of mbean.
 * 
 */
public interface TuxSystemMBean {
    /**
     * get the current active global transactions
     * 
     * @return the current active global transaction
     */
    TuxedoXid[] getActiveTransactions(String domain);

    int commitTransaction(String domain, TuxedoXid txid);

    int rollbackTransaction(String domain, TuxedoXid txid);

    // just for test
    String Test(String param1);
    void Test2();
}
