/*
 * Bridges a WebT or Tux request buffer to a single EJB method call and turns the return value into
 * a response buffer. A handle is built from a descriptor, then on the first service call it looks
 * the EJB up through JNDI and caches the target object, the reflected Method and its argument
 * types. service pulls arguments out of the request, invokes the method by reflection and retries
 * once after a fresh lookup when the remote object seems gone. It then copies routing and
 * transaction identifiers from the request header into the response. Failures are reported as
 * WebtException with numeric codes, and some of them clear the initialized flag so the next call
 * looks the EJB up again.
 */
package tmax.jtmax.engine;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.naming.InitialContext;

import jeus.ejb.client.EJBLoaderFinder;

import tmax.common.BufferAccess;
import tmax.common.util.logging.Journal;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxHeader;
import tmax.jtmax.FieldKeys;
import tmax.jtmax.descriptor.EJBServiceDescriptor;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtException;
import tmax.webt.WebtField;
import tmax.webt.WebtFieldElement;
import tmax.webt.WebtFieldSet;
import tmax.webt.WebtSystem;
import tmax.webt.io.WebtBufferImpl;
import tmax.webt.io.WebtFieldBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.WebtProperties;

public class JtmaxEJBService implements JtmaxServiceHandle {
	private EJBServiceDescriptor serviceDesc;
	/**
	 * The object invoked on each call: either a bean made through the home's no-argument create,
	 * or the looked-up object itself.
	 */
	private Object target;
	/**
	 * Resolved by name and the descriptor's argument classes against the target's runtime class.
	 */
	private Method method;
	private Class[] types;
	/**
	 * Set only after a full successful lookup; cleared on certain invocation failures to force a
	 * new lookup.
	 */
	private boolean initialized;
	private Journal logger;
	/**
	 * Context class loader of the thread that built this handle, installed again around each
	 * lookup.
	 */
	private ClassLoader initClassLoader;
	
	public JtmaxEJBService(EJBServiceDescriptor serviceDesc) {
		this.serviceDesc = serviceDesc;
		
		logger = WebtLogger.getLogger(serviceDesc.getContextName());
		initClassLoader = Thread.currentThread().getContextClassLoader();
	}
	
	/**
	 * Synchronized and guarded by the flag, so concurrent first calls do the lookup once and later
	 * calls return at once.
	 */
	public synchronized void initialize() throws WebtException {
		if (initialized) return;
		
		if (logger.isLoggable(WebtLogger.DEBUG)) {
			logger.debug("[EJBServlet/init] " + serviceDesc.getServiceName() + " init");
			logger.debug("[EJBServlet/init/exportName] " + serviceDesc.getEJBExportName() + " init");
		}
		// The caller's loader is saved here and restored in finally, so the calling thread keeps
		// its own loader even when lookup fails.
		ClassLoader callerClassLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(initClassLoader);
		try {			
			EJBHome ejbHome = null;
			
			Object object = null;
			Class ejbClass = null;
	  
			// Lookup runs under the loader that EJBLoaderFinder returns for the export name, so
			// the EJB's classes resolve through it.
			Thread.currentThread().setContextClassLoader(EJBLoaderFinder.getLoader(serviceDesc.getEJBExportName()));
			InitialContext ctx = new InitialContext();
			if (logger.isLoggable(WebtLogger.DEBUG)) {
				logger.debug("[Context info] " + ctx.getEnvironment());
			} 
			object = ctx.lookup(serviceDesc.getEJBExportName());
			if (object == null) {
				throw new WebtException(24, "Cannot find exported EJB : " + serviceDesc.getEJBExportName());
			}
			// A home interface gets a fresh bean through create(); any other object is invoked
			// directly.
			if (object instanceof EJBHome) {
				ejbHome = (EJBHome) object;
				target = getEJBInstance(ejbHome);
				ejbClass = target.getClass();
			} else {
				ejbClass = object.getClass();
				target = object;
			}
	      
			types = serviceDesc.getArgumentClasses();
			// getMethod matches only public methods with exactly these parameter types; a mismatch
			// raises NoSuchMethodException, handled below with code 24.
			method = ejbClass.getMethod(serviceDesc.getMethodName(), types);
			// Reached only when every step above succeeded, so a failed initialization is tried
			// again on the next call.
			initialized = true;
			
		} catch (NoSuchMethodException nme) {
			if (logger.isLoggable(WebtLogger.INFO)) {
				logger.log("[EJBServlet/service] " + serviceDesc.getMethodName() + " : " 
						+ serviceDesc.getInputArgs());
			}
			if (types != null && logger.isLoggable(WebtLogger.DEBUG)){
				for (int i=0;i<types.length;i++) {
					logger.debug("[EJBServlet/service] arg " + i + " : " 
							+ types[i].getName());
				}
			}
			throw new WebtException(24
					, "Cannot find matching EJB method", nme);
						
		} catch(WebtException e) {
			throw e;
		} catch(Exception e) {
			throw new WebtException(24
					, e.toString(), e);
		} finally {
			Thread.currentThread().setContextClassLoader(callerClassLoader);
		}
		if (logger.isLoggable(WebtLogger.DEBUG)) {
			logger.debug("[EJBServlet/init] initialized");
		} 
	}

	public void destroy() {
	}
	
	public BufferAccess service(BufferAccess request) throws WebtException {
		WebtBufferImpl resBuffer;
		Object [] args;		
		Object result;

		initialize();
		
		if (logger.isLoggable(WebtLogger.DEBUG)) {
			logger.debug("[EJBServlet/service] service : " + serviceDesc.getServiceName());
		}
		// Arguments are built once, before invocation, and reused unchanged if the call is
		// retried.
		args = getArgument(request);
		
		try {
			try {
				logger.dev("method > " + method);
				if (logger.isLoggable(WebtLogger.DEBUG)) {
					logger.debug("[EJBServlet/service] service [" 
							+ serviceDesc.getServiceName() + "] starts");
				}
				result = method.invoke(target, args);
				if (logger.isLoggable(WebtLogger.DEBUG)) {
					logger.debug("[EJBServlet/service] service ["
							+ serviceDesc.getServiceName() + "] ends successfully");
				}
			} catch (InvocationTargetException ite){
				if (logger.isLoggable(WebtLogger.DEBUG)) {
					logger.debug("[EJBServlet/service] service[" 
							+ serviceDesc.getServiceName() + "] fails");
				}
				// A retry happens for a NoSuchObjectException, for any RemoteException whose
				// message contains "suspended", or for any UnexpectedException; every other target
				// exception goes to the outer handler.
				Throwable t = ite.getTargetException();
				if (t instanceof RemoteException 
						&& (t instanceof NoSuchObjectException 
								|| t.getMessage() != null && t.getMessage().indexOf("suspended") >= 0) 
						|| t instanceof UnexpectedException) {
					if (logger.isLoggable(WebtLogger.INFO)) {
						logger.info("fail to invoke " + serviceDesc.getEJBExportName() + "." + serviceDesc.getMethodName(), t);
						logger.info("trying to reinitialize EJB service " + serviceDesc.getEJBExportName());
					}
					// Clearing the flag makes initialize do a new lookup and create a new bean
					// before the single retry; a second failure is not retried.
					initialized = false;
					initialize();
					result = method.invoke(target, args);
				} else {
					throw ite;
				}
			}
			
			// For WebT requests the response reuses the request's sequence number, service name
			// and transaction ids, and service flags are reset to 0.
			if (request instanceof WebtBuffer) {
				WebtHeader webtHeader = ((WebtBuffer)request).getHeader();
				if (result instanceof WebtBuffer) {
					if (logger.isLoggable(WebtLogger.DEBUG)) {
						logger.debug("[EJBServlet/putResult] return type is WebtBuffer");
					}
					// The returned WebtBuffer must be a WebtBufferImpl; otherwise the cast fails
					// and the Throwable handler reports code 10.
					resBuffer = (WebtBufferImpl) result;
					WebtHeader resHeader = resBuffer.getHeader();
					resHeader.setSequenceNumber(webtHeader.getSequenceNumber());
					resHeader.setSvciName(webtHeader.getSvciName());
					resHeader.setSvciFlags(0);
					resHeader.setXidNclhno(webtHeader.getXidNclhno());
					resHeader.setXidSeqno(webtHeader.getXidSeqno());
					resHeader.setXidBqualno(webtHeader.getXidBqualno());
					return resBuffer;
				} else if (result instanceof WebtFieldSet) {
					if (logger.isLoggable(WebtLogger.DEBUG)) {
						logger.debug("[EJBServlet/putResult] return type is WebtFieldSet");
					}
					resBuffer = ((WebtFieldSet)result).getFieldBuffer();
					WebtHeader resHeader = resBuffer.getHeader();
					resHeader.setSequenceNumber(webtHeader.getSequenceNumber());
					resHeader.setSvciName(webtHeader.getSvciName());
					resHeader.setSvciFlags(0);
					resHeader.setXidNclhno(webtHeader.getXidNclhno());
					resHeader.setXidSeqno(webtHeader.getXidSeqno());
					resHeader.setXidBqualno(webtHeader.getXidBqualno());
					return resBuffer;
				} else {
					// Any other return value is packed into a new field buffer by putResult.
					return putResult(webtHeader, result);
				}
			} else {
				// Any non-WebT request is treated as a Tux buffer, and the EJB must return a
				// TuxBuffer.
				TuxHeader tuxHeader = ((TuxBuffer)request).getHeader();
				TuxBuffer resBuffer1 = (TuxBuffer)result;
				TuxHeader resHeader = resBuffer1.getHeader();
				resHeader.setMessageType(2);
				resHeader.setDiagCode(0);
				resHeader.setDomain(tuxHeader.getDomain());
				resHeader.setMetaType(1);
				// An IllegalStateException from setting the service name is ignored, so the
				// response is still returned.
				try {
					resHeader.setSvciName(tuxHeader.getServiceName());
				} catch(IllegalStateException e){}			
				return (BufferAccess)result;
			}
		} catch (InvocationTargetException ite){
			throw new WebtException(10
					, "fail to invoke "
					+ serviceDesc.getEJBExportName() + "." 
					+ serviceDesc.getMethodName(), ite.getTargetException());
		} catch (IllegalArgumentException iae){
			if (logger.isLoggable(WebtLogger.DEBUG)){
				for (int i=0;i<args.length;i++){
					logger.debug("[EJBServlet/service] arg " + i + " : " 
							+ args[i]);
				}	
			}
			initialized = false;
			throw new WebtException(6
					, "fail to invoke "
					+ serviceDesc.getEJBExportName() + "." 
					+ serviceDesc.getMethodName(), iae);		
		} catch (Throwable t) {
			if (logger.isLoggable(WebtLogger.DEBUG)) {
				logger.debug("ejb service fail ", t);
			}
			if (t instanceof UnexpectedException) {
				initialized = false;
			}
			
			throw new WebtException(10
					, "fail to invoke "
					+ serviceDesc.getEJBExportName() + "." 
					+ serviceDesc.getMethodName(), t);
		}
	}
	
	/**
	 * Calls the home's public no-argument create by reflection and casts the result to EJBObject;
	 * any failure becomes code 24.
	 */
	private EJBObject getEJBInstance(EJBHome ejbHome) throws WebtException{
		if (logger.isLoggable(WebtLogger.DEBUG)) {
			logger.debug("[EJBServlet/getEJBInstance]");
		}

		try {
			Class ejbClass = ejbHome.getClass();
	
			Class[] types = {};
			Method createMethod = ejbClass.getMethod("create", types);
		
			if (createMethod == null) {
				throw new WebtException(24
						, "fail to get EJBInstacne");
			}
		
			Object[] arguments = {};
			return (EJBObject)createMethod.invoke(ejbHome, arguments);
		} catch(WebtException tse) {
			throw tse;
		} catch(Throwable t) {
			throw new WebtException(24
					, "fail to get EJBInstance", t);
		}
	}
	

	/**
	 * Builds a field-buffer response from a plain return value. The request header object is
	 * changed in place and shared by the response.
	 */
	private WebtBufferImpl putResult(WebtHeader header, Object result) throws WebtException{
		WebtBufferImpl resBuffer;
		
		if (logger.isLoggable(WebtLogger.DEBUG)) {
			logger.debug("[EJBServlet/putResult]" + WebtProperties.FDL_FILE);
		}
		// Loads the default field key table once per process from the tmax.webt.fdlfile system
		// property; if the property is absent, FDL_FILE stays null and this check runs again on
		// the next call.
		if (WebtProperties.FDL_FILE == null) {
			WebtProperties.FDL_FILE = 
				System.getProperty("tmax.webt.fdlfile");
			if (logger.isLoggable(WebtLogger.DEBUG)) {
				logger.debug("[EJBServlet/putResult]" + WebtProperties.FDL_FILE);
			}
			if (WebtProperties.FDL_FILE != null) {
				try {
					WebtSystem.createDefaultFieldKeyTable(WebtProperties.FDL_FILE);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		header.setBufferType(2);
		resBuffer = new WebtFieldBuffer(header);
		
		header.setSvciFlags(0);
		
		// A null result gives an empty body with both lengths zeroed.
		if (result == null) {
			resBuffer.getHeader().setOriginLen(0);
			resBuffer.getHeader().setAlignedSize(0);
			if (logger.isLoggable(WebtLogger.DEBUG)) {
				logger.debug("[EJBServlet/putResult] return null");
			}
			return resBuffer;
		}
		
		if (result instanceof String) {
    		WebtField field = resBuffer.createField("EJB_RESULT_STRING");
    		field.add((String)result);
		} else if (result instanceof Byte) {
			WebtField field = resBuffer.createField("EJB_RESULT_BYTE");
    		field.add(((Byte)result).byteValue());
		} else if (result instanceof Character) {
			WebtField field = resBuffer.createField("EJB_RESULT_BYTE");
    		field.add((byte)((Character)result).charValue());
		} else if (result instanceof Short) {
			WebtField field = resBuffer.createField("EJB_RESULT_SHORT");
    		field.add(((Short)result).shortValue());
		} else if (result instanceof Integer) {
			WebtField field = resBuffer.createField("EJB_RESULT_INT");
    		field.add(((Integer)result).intValue());
		} else if (result instanceof Long) {
			WebtField field = resBuffer.createField("EJB_RESULT_LONG");
    		field.add(((Long)result).longValue());
		} else if (result instanceof Float) {
			WebtField field = resBuffer.createField("EJB_RESULT_FLOAT");
    		field.add(((Float)result).floatValue());
		} else if (result instanceof Double) {
			WebtField field = resBuffer.createField("EJB_RESULT_DOUBLE");
    		field.add(((Double)result).doubleValue());
		} else if (result instanceof byte[]) {
			WebtField field = resBuffer.createField("EJB_RESULT_CARRAY");
    		field.add((byte[])result);
		} else {
			if (logger.isLoggable(WebtLogger.DEBUG)) {
				logger.debug("[EJBServlet/putResult] invalid return type : " + result);
			}
			throw new WebtException(10
					, "unsupported ejb return type : " + result);
		}
		
		return resBuffer;
	}
	
	/**
	 * Buffers other than type 2 can be passed as one String or byte[] argument when the descriptor
	 * asks for it; everything else goes through the key map.
	 */
	private Object[] getArgument(BufferAccess request) throws WebtException {
    	int bufType = request.getBufferType();
    	Object [] argArray;
    	
    	if (logger.isLoggable(WebtLogger.DEBUG)){
    		logger.debug("[EJBServlet/getArgument] bufType : " + WebtBuffer.BUFFER_TYPE[bufType]);
    	}		
		if (bufType != 2){
	    	if (serviceDesc.isUseString()) {
	    		if (logger.isLoggable(WebtLogger.DEBUG)) {
	    			logger.debug("[EJBServlet/getArgument] arg type : String");
	    		}
	    		return new Object[]{request.getString()};
	    	} else if (serviceDesc.isUseBytes()) {
				if (logger.isLoggable(WebtLogger.DEBUG)) {
					logger.debug("[EJBServlet/getArgument] arg type : Bytes");
				}
	    		return new Object[]{request.getBytes()};
	    	}
		}
		
		// Entry i is a type code for argument i. It indexes FieldKeys.KEY_MAP to get the field
		// name and picks the conversion below.
		Integer [] keyMap = serviceDesc.getKeyMap();
		int argLen = keyMap.length;

        // In this mode the whole request buffer is the only argument.
        if (serviceDesc.isUseWebtBuffer() || serviceDesc.isUseTuxBuffer()){
        	if (logger.isLoggable(WebtLogger.DEBUG)){	        	
				logger.debug("[EJBServlet/getArgument] input arg is WebtBuffer or TuxBuffer" );
			}
			argArray = new Object[] {request};
        } else {
        	argArray = new Object[argLen];
			try{
				for (int i=0; i<argLen; i++){
			 		int type = keyMap[i].intValue();
			 		if (logger.isLoggable(WebtLogger.DEBUG)){
			 			logger.debug("[EJBServlet/getArgument] arg type : " + type 
			 					+" -> " + FieldKeys.KEY_MAP[type]);
					}
			 		
			 		WebtField field = request.getField(FieldKeys.KEY_MAP[type]);
				 	if (field == null){
				 		// A missing field gives a null argument; invoking a method whose parameter
				 		// is primitive with null raises IllegalArgumentException.
				 		argArray[i] = null;
				 	} else {
			 			WebtFieldElement element = field.get();
						switch (type){
			 		  		case 0 :  // char
			 					argArray[i] = new Character((char)element.byteValue());
			 		  			break;
			 		  		case 1 : // short	
			 					argArray[i]   = new Short(element.shortValue());
			 		  			break;
			 		  		case 2 : // int
			 					argArray[i] = new Integer(element.intValue());
			 		  			break;
			 		  		case 3 : // long
			 					argArray[i] = new Long(element.longValue());
			 		  			break;
			 		  		case 4 : // float
			 					argArray[i] = new Float(element.floatValue());
			 		  			break;
			 		  		case 5 : // double
			 					argArray[i] = new Double(element.doubleValue());
			 		  			break;
			 		  		case 6 : // null-terminated string
			 					argArray[i] = element.stringValue();
			 		  			break;
			 		  		case 7 : // char array 
			 					argArray[i] = element.bytesValue();
			 		  			break;
			 		  		default:
			 		  			throw new WebtException(10
			 		  					, "unknown field type : " + type);
			 			}
				 	}
			 	}
			} catch(WebtBufferException be){
				be.printStackTrace();
				throw new WebtException(be.getMessage());
			}
        }
        return argArray;
	}

	public String configuration() {
		return serviceDesc.configuration();
	}
	
	public String getEjbName() {
		return serviceDesc.getEJBExportName();
	}

}
