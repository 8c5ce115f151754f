/*
 * Wraps the JEUS TMXAResource, fetched once per instance, so XA start, end, prepare, commit,
 * rollback and recover for TmaxXid values report int codes instead of throwing. Success gives
 * XAResource.XA_OK, or for prepare the manager's own vote; failures give the XAException's
 * errorCode, with fixed codes for other exceptions. WorkManager turns these codes into reply
 * headers.
 */
package tmax.jtmax.engine;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.transaction.TMException;
import jeus.transaction.TMXAResource;

import tmax.common.util.logging.Journal;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.TmaxXid;

// XA operations are delegated to the XAResource of JEUS.
public class XATerminator {

	/**
	 * Returned by xaPrepare for non-XA exceptions; since it is neither 0 nor 3, WorkManager
	 * reports it as a failure.
	 */
	private static final int XA_ROLLBACK = 1;

	private TMXAResource externalTM = TMXAResource.getTMXAResource();

	private Journal logger;

	public XATerminator(String context) {
		logger = WebtLogger.getLogger(context);
	}
	
	/**
	 * An XAException returns its error code; a TMException returns XAER_RMERR.
	 */
	public int xaStart(TmaxXid xid) {
		if(logger.isLoggable(WebtLogger.DEBUG)) {			
			logger.debug("xaStart called. " + xid);
		}
		
		try {
			externalTM.begin(xid, 0L);
		} catch (XAException e) {
			e.printStackTrace();
			return e.errorCode;
		} catch (TMException e) {
			if(logger.isLoggable(WebtLogger.INFO)) {
				logger.log("exception when xa_start", e);
			}
			return XAException.XAER_RMERR;
		}
		
		return XAResource.XA_OK;
	}

	public int xaEnd(TmaxXid xid) {
		if(logger.isLoggable(WebtLogger.DEBUG)) {			
			logger.debug("xaStart called. " + xid);
		}
		
		try {
			
			// Only XAException is caught here; its errorCode is returned.
			externalTM.end(xid, 0);

		} catch (XAException e) {
			if(logger.isLoggable(WebtLogger.INFO)) {				
				logger.log("exception when xa_end", e);
			}
			return e.errorCode;
		}
		return XAResource.XA_OK;
	}

	public int xaPrepare(TmaxXid xid) {
		if(logger.isLoggable(WebtLogger.DEBUG)) {			
			logger.debug("xaPrepare called. " + xid);
		}
		try {
			// Passes the manager's vote through unchanged, such as XA_OK or XA_RDONLY.
			return externalTM.prepare(xid);
		
		} catch (XAException e) {
			if(logger.isLoggable(WebtLogger.INFO)) {				
				logger.log("exception when xa_prepare", e);
			}
			return e.errorCode;
		} catch (Exception e) {
			if(logger.isLoggable(WebtLogger.INFO)) {				
				logger.log("exception when xa_prepare", e);
			}
			return XA_ROLLBACK;
		}
	}

	public int xaCommit(TmaxXid xid, boolean onephase) {
		if(logger.isLoggable(WebtLogger.DEBUG)) {
			logger.debug("xaCommit called. " + xid);
		}
		
		try{
		// onephase is true only for WorkManager's one-phase commit message.
		externalTM.commit(xid, onephase);
		}catch(XAException e) {
			if(logger.isLoggable(WebtLogger.INFO)) {				
				logger.log("exception when xa_commit", e);
			}
			return e.errorCode;
		}
		return XAResource.XA_OK;
	}

	public int xaRollback(TmaxXid xid) {
		if(logger.isLoggable(WebtLogger.DEBUG)) {
			logger.debug("xaRollback called. " + xid);
		}
		
		try {
			externalTM.rollback(xid);
		} catch (XAException e) {
			if(logger.isLoggable(WebtLogger.INFO)) {				
				logger.log("exception when xa_rollback", e);
			}
			return e.errorCode;
		}
		return XAResource.XA_OK;
	}

	public Xid[] xaRecover() {
		try{
			// Any failure returns null, which WorkManager's recover treats as nothing to report.
			return externalTM.recover(0);
		}catch (XAException e) {
			if(logger.isLoggable(WebtLogger.INFO)) {
				logger.log("jeus recover fail ", e);
			}
			return null;
		}catch (Throwable t){
			if(logger.isLoggable(WebtLogger.INFO)) {
				logger.log("jeus recover fail ", t);
			}
			return null;
		}
		
	}
}
