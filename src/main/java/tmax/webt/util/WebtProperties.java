/*
 * Loads the webt properties file once, when the class is initialised, and turns it into static
 * settings, a default logger, connection pool groups and the JTC runtime with its local, remote
 * and clustered domains. internalInit reads the file through loadProperties and configures logging
 * first, so that later failures can be reported. It then fills the static fields, runs initSystem
 * and initPool, and sets the shared init flag. The lookup helpers that take no Properties argument
 * read the static props table, so any method using them needs a loaded file first. Later public
 * methods reload the file or take admin-supplied Properties to rebuild groups, restart the pool
 * monitor, reconfigure loggers or JTC services, and rewrite the file from the live state, with
 * pool changes bracketed by checkCanStartReconfig and endReconfig.
 */
package tmax.webt.util;

import com.renmeno.hms.WebtClusteredQueueConnectionFactory;
import com.renmeno.hms.WebtClusteredTopicConnectionFactory;
import com.renmeno.hms.WebtClusteredXAQueueConnetionFactory;
import com.renmeno.hms.WebtClusteredXATopicConnectionFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Reference;

import tmax.common.util.logging.Journal;
import tmax.jtc.TuxedoClusteredDomainInfo;
import tmax.jtc.TuxedoLocalDomain;
import tmax.jtc.TuxedoManager;
import tmax.jtc.TuxedoRemoteDomain;
import tmax.jtc.external.JtcAdmin;
import tmax.jtmax.descriptor.BeansServiceDescriptor;
import tmax.jtmax.descriptor.EJBServiceDescriptor;
import tmax.jtmax.engine.StartingException;
import tmax.webt.WebtConfigException;
import tmax.webt.WebtConnectionGroup;
import tmax.webt.WebtConnectionPool;
import tmax.webt.WebtException;
import tmax.webt.WebtSystem;
import tmax.webt.admin.WebtAdminListener;
import tmax.webt.external.WebtAdmin;
import tmax.webt.external.WebtExternalResourceException;
import tmax.webt.external.WebtMBeanServerRegister;
import tmax.webt.io.ClusteredWebtConnectionGroup;
import tmax.webt.io.SharedConnectionGroup;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;

public final class WebtProperties {
	/**
	 * Table from the last successful load, set by internalInit and replaced by addGroup(String[],
	 * long); every lookup helper without a Properties argument and getProperty read it, so they
	 * need a file to have been found.
	 */
	private static Properties props;
	
	/** Default fieldboffer size */
	public final static int    DEFAULT_INBUF_SIZE   = 4096;
	/** Default tpcall data buffer size */
	public final static int    DEFAULT_OUTBUF_SIZE  = 4096;
	/**
	 * Buffer size handed to the JTC runtime when tux.buffer.size is absent or unparsable.
	 */
	public final static int    DEFAULT_TUXBUF_SIZE  = 4096;
	/** Line seperator */
	public final static String LS                   = System.getProperty("line.separator", "\n");
	/** The default log level */
	public final static String DEFAULT_LOG_LEVEL    = "info";
	
	public final static String DEFAULT_FACTORY_NAME = "tmax.webt";
    public final static String DEFAULT_LOGGER_NAME  = "tmax.webt";
    public final static String DEFAULT_LOGFILE_NAME  = "webt.log";
	
    /**
     * The defaults date format of log file name
     */
	public final static String DEFAULT_DATE_FORMAT = "MMddyyyy";
	
    /**
     * The default date format for logging
     */
    public final static String DEFAULT_LOG_FORMAT = "[yyyy.MM.dd HH:mm:ss:SSS]";
	
    /**
     * the default logging buffer size
     */
	public final static int    DEFAULT_LOG_BUFFER_SIZE  = 512;
    /**
     * the default valid days
     */
	public final static int    DEFAULT_VALID_DAY        = -1;
	
	/** connection provision default value */
	public final static boolean DEFAULT_PROVISION        = true;
	/** connection pool initial size */
	public final static int DEFAULT_INIT_POOL = 5;
	/** Default maximum connection pool size */
	public final static int DEFAULT_MAX_POOL = 20;
	/** Default Increment Rate */
    public final static int DEFAULT_INCREASE_RATE = 3;
	/** Default Idle Time (unit sec) */
	public final static int DEFAULT_IDLE_TIME = 600;
    /** Default connection acquisition timeout for rolling down (unit sec) */
    public final static int DEFAULT_ROLLING_TIMEOUT = 5;
    /** Default connection acquire timeout */
	public final static int DEFAULT_CONNECTION_TIMEOUT = 20;
	/** Default service call timeout (unit sec) */
	public final static int DEFAULT_TP_TIMEOUT = 60;
	/** Default transaction timeout (unit sec) */
	public final static int DEFAULT_TX_TIMEOUT = 180;
	/** Default time to be retrying transaction block (unit sec) */
	public final static int DEFAULT_TXBLOCK_TIMEOUT = 60;
	/** Default JTC service call timeout */
	public final static int DEFAULT_TUX_TP_TIMEOUT = 1000;
	/** Default JTC transaction timeout (unit sec) */
	public final static int DEFAULT_TUX_TX_TIMEOUT = 30;
	/** Default JTC packet read timeout (unit sec) */
	public final static int DEFAULT_TUX_READ_TIMEOUT = 0;
	/** Invalid timeout value */
	public final static int INVALID_TIMEOUT_VALUE = -1;
	/** Default retry delay (unit sec) */
	public final static int DEFAULT_RETRY_DELAY  = 5;
	/**
	 * Default interval time to check connection group descriptions on the
	 * monitoring mode
	 */
	public final static int DEFAULT_MONITOR_INTERVAL  = 60;
	
	/** Default header type for server communication */
    public final static String DEFAULT_HEADER_TYPE = Boolean.getBoolean("tmaxapmgid")? "extendedV4":"default"; 
	

	/**
	 * Boolean.getBoolean reads the JVM system property and is true only when it equals "true"
	 * ignoring case; this is the default for the per-group connectionPool.<group>.check key.
	 */
	public static final boolean DEFAULT_CHECK_ACQUIRED = 
	    Boolean.getBoolean("connectionPool.getConnectionCheckedAlive");
	
	/**
	 * Per-group encryption default taken from the enableCryptService system property;
	 * createConnectionGroup refuses encryption combined with the default header type.
	 */
	public final static boolean DEFAULT_ENCRYPTION_POLICY = Boolean.getBoolean("enableCryptService");

    public final static String DEFAULT_JTC_PING_SERVICE = "dus$%@tjq";

    public final static int DEFAULT_CHECK_FIRST_CONNECTION_COUNT = 1;
    
    /**
     * The checkFirstConnection pair starts from JVM system properties; internalInit then lets the
     * file override them, and a non-positive count in the file falls back to the system-property
     * value, which is 1 when unset or unparsable.
     */
    public static boolean CHECK_FIRST_CONNECTION = Boolean.getBoolean("monitoring.checkFirstConnection");
    public static int CHECK_FIRST_CONNECTION_COUNT = Integer.getInteger("monitoring.checkFirstConnectionCount", DEFAULT_CHECK_FIRST_CONNECTION_COUNT).intValue();
	

	/** Default field key talbe file */
	public static String      FDL_FILE;

	/**
     * is server. otherwise client
     */
    public static boolean SERVER_MODE;
    /** is jtmax eagle mode */
    public static boolean USE_JTMAX;
    

	/**
	 * Set only when defaultCharset is present and non-blank after trimming; otherwise it stays
	 * null, and initJtcPool then passes "SYSTEM DEPENDENT" to the runtime.
	 */
	public static String DEFAULT_CHARSET;

	public static boolean EXTENDED_HEADER;
	/**
	 * Header index: 1 whenever extendedHeader is true, otherwise looked up from headerType;
	 * writeEtcInfo omits the key when the index is 0.
	 */
	public static int HEADER_TYPE;
    /** Monitoring interval */
	public static int MONITOR_INTERVAL;
    /** Connection Failback policy */
    public static boolean ENABLE_FAILBACK;
    /** Using checkAlive at monitoring pool */
    public static boolean ENABLE_CHECKALIVE;

    /**
     * The system property seeds the default, and the monitoring.pool.disableCheckAliveLog file key
     * overrides it during internalInit.
     */
    public static boolean DISABLE_CHECKALIVELOG = Boolean.getBoolean("monitoring.disableCheckAliveLog");

    /** Logging directory */
    public static String      LOG_DIR;
    /** Log file name */
    public static String      LOG_FILE;
    /** Log Level */
    public static String     LOG_LEVEL;
    /** File name date format */
    public static String      LOG_DATE_FORMAT;
    /** Log buffer size */
    public static int     LOG_BUFSIZE;
    /** Log valid days */
    public static int     LOG_VALID_DAYS;
    
    /** use fast backup according to backup configuration */
    public static boolean ENABLE_FAST_BACKUP;
    
    /**
     * Read from enableJavaSocketKeepAlive and written back by writeEtcInfo only when true.
     */
    public static boolean SOCKET_KEEP_ALIVE;

    /**
     * The USE_ROLLING_DOWN system property seeds the value, and the file key useRollingDown
     * overrides it.
     */
    public static boolean USE_ROLLING_DOWN = Boolean.getBoolean("USE_ROLLING_DOWN");

    /**
     * Read from tux.test.recover and tux.test.xid.add in initJtcPool; both stay false when no
     * local domain name is configured, because initJtcPool returns before reading them.
     */
    public static boolean JTC_TEST_RECOVER = false;
	public static boolean JTC_TEST_XID = false;

	/**
	 * Private, so outside code sees it only through the admin MBean settings and group creation;
	 * internalInit reads it from the autoClose enable key and it is passed to every shared group.
	 */
	private static boolean ENABLE_AUTOCLOSE = false;
	//default logger
	private static Journal logger = new WebtJournal(DEFAULT_LOGGER_NAME, new PrintWriter(System.out, true));
	public static boolean EVENT_NO_THREAD = Boolean.getBoolean("webt.event.nothread");
	
	/**
	 * Alive-check interval for the JTC runtime; the runtime alive monitor is configured only when
	 * this is above 0, and 0 is the default.
	 */
	public static int JTC_ALIVE_INTERVAL;

	/**
	 * Default tpacall flags, each switched on in internalInit when its name appears anywhere in
	 * default.tpacall.flags; nothing here ever switches one back off.
	 */
	public static boolean DEFAULT_TPACALL_TPNOREPLY = false;
    public static boolean DEFAULT_TPACALL_TPBLOCK = false;
    public static boolean DEFAULT_TPACALL_TPNOBLOCK = false;
    public static boolean DEFAULT_TPACALL_TPNOTIME = false; 
    public static boolean DEFAULT_TPACALL_TPNOTRAN = false;
    /**
     * Read from log.svcinfo, false when absent.
     */
    public static boolean LOG_SVCINFO = false;

	static {
		//Initializing resources
		initProperties();
	}

	/**
	 *Basic initializing resources of System
	 */
	public static void initProperties() {
	    internalInit();
	}
	
	/**
	 * Runs at most one full initialisation per WebtPropertiesInit flag: it returns at once when
	 * the flag is set, and sets it true only after every step, from logging to the admin listener,
	 * has succeeded. A missing file or any exception leaves the flag false, so a later call starts
	 * again from the beginning.
	 */
	public static void internalInit() {

	    if (WebtPropertiesInit.isInited()) return;
		// Chosen by the webt.server system property before the file is read, so it is set even
		// when no file exists.
		SERVER_MODE = Boolean.getBoolean("webt.server");

		try {
			props = loadProperties();
			// A null table means no file was found; the shared init flag is then cleared and
			// nothing else is configured.
			if (props != null) {
                String defaultCharset = props.getProperty("defaultCharset");
                if (defaultCharset != null) {
                    defaultCharset = defaultCharset.trim();
                    // A blank value keeps the previous charset instead of setting an empty name.
                    if (!defaultCharset.equals("")) DEFAULT_CHARSET = defaultCharset;
                }
                
				// Logging is configured before anything else, so the load-error check below and
				// every later step log through the file-based journal; these local values only
				// feed the factory.
				String LOG_DIR  = getStringWithDefault(props, "log.dir", null);
				String LOG_FILE = getStringWithDefault(props, "log.file", DEFAULT_LOGFILE_NAME);
				String LOG_LEVEL = getStringWithDefault(props, "log.level", DEFAULT_LOG_LEVEL);
				String LOG_DATE_FORMAT = getStringWithDefault(props, "log.file.date.format", DEFAULT_DATE_FORMAT);
				// Non-positive values fall back to the default, so log.bufsize=0 gives 512; for
				// log.valid.days the fallback is -1, so any value of 0 or below becomes -1.
				int LOG_BUFSIZE = getPositiveIntegerWithDefault(props, "log.bufsize", DEFAULT_LOG_BUFFER_SIZE);
				int LOG_VALID_DAYS = getPositiveIntegerWithDefault(props, "log.valid.days", DEFAULT_VALID_DAY);
				
				WebtJournalFactory factory = new WebtJournalFactory(
						WebtLogger.getLogLevel(LOG_LEVEL),   
						LOG_DIR,              
						LOG_FILE, 
						LOG_BUFSIZE,          
						LOG_VALID_DAYS,       
						LOG_DATE_FORMAT);
					
				//register default logger factory
				WebtLogger.setDefaultFactory(factory);
				//retrieve defaultLogger
				logger = WebtLogger.getDefaultLogger();
				
				// loadProperties parks a parse failure under the "load" key instead of throwing
				// it. Here it is removed and rethrown after the logger exists, so the error lands
				// in the configured log and the outer catch clears the init flag.
				if (props.get("load") !=  null) {
				    WebtConfigException e = (WebtConfigException)props.get("load");
				    props.remove("load");
				    logger.severe("webt.properties load error " , e);
				    throw e;
				}
				
				FDL_FILE = getStringWithDefault(props, "fdl.file", null);
				EXTENDED_HEADER = getBooleanWithDefault(props,"extendedHeader", false);
                String headerType = getStringWithDefault(props, "headerType", DEFAULT_HEADER_TYPE);
				// extendedHeader=true wins over headerType: HEADER_TYPE becomes 1 whatever
				// headerType says.
				if (EXTENDED_HEADER) {
				    HEADER_TYPE = 1;
				}
				else {
				    HEADER_TYPE = WebtHeader.getHeaderTypeIndex(headerType);
				}
                
                ENABLE_FAILBACK =  getBooleanWithDefault(props, "monitoring.pool.failback", false);
				ENABLE_CHECKALIVE =  getBooleanWithDefault(props, "monitoring.pool.checkAlive", false);
				DISABLE_CHECKALIVELOG = getBooleanWithDefault(props, "monitoring.pool.disableCheckAliveLog", DISABLE_CHECKALIVELOG);

                // No range check here: an unparsable value falls back to 60, but 0 or a negative
                // number reaches the monitor unchanged.
                MONITOR_INTERVAL = getIntegerWithDefault(props, "monitoring.pool.interval", DEFAULT_MONITOR_INTERVAL);
				CHECK_FIRST_CONNECTION = getBooleanWithDefault(props, "monitoring.checkFirstConnection", CHECK_FIRST_CONNECTION);
                CHECK_FIRST_CONNECTION_COUNT = getPositiveIntegerWithDefault(props, "monitoring.checkFirstConnectionCount", CHECK_FIRST_CONNECTION_COUNT);			
				ENABLE_FAST_BACKUP = getBooleanWithDefault(props, "enableFastBackup", false);
                SOCKET_KEEP_ALIVE  = getBooleanWithDefault(props, "enableJavaSocketKeepAlive", false);
                USE_ROLLING_DOWN = getBooleanWithDefault(props, "useRollingDown",  USE_ROLLING_DOWN);
                ENABLE_AUTOCLOSE = getBooleanWithDefault(props, "jeus.servlet.webt.autoClose.enable", ENABLE_AUTOCLOSE);
                // Matching is a case-insensitive substring search, so separators do not matter:
                // "tpnoreply|tpnotran" sets TPNOREPLY and TPNOTRAN, and the default text "false"
                // matches no flag.
                String tpacall_flags = getStringWithDefault(props, "default.tpacall.flags", "false");
                if(tpacall_flags.toUpperCase().indexOf("TPNOREPLY") >= 0)
                    DEFAULT_TPACALL_TPNOREPLY = true;
                if(tpacall_flags.toUpperCase().indexOf("TPBLOCK") >= 0)
                    DEFAULT_TPACALL_TPBLOCK = true;
                if(tpacall_flags.toUpperCase().indexOf("TPNOBLOCK") >= 0)
                    DEFAULT_TPACALL_TPNOBLOCK = true;
                if(tpacall_flags.toUpperCase().indexOf("TPNOTIME") >= 0)
                    DEFAULT_TPACALL_TPNOTIME = true;
                if(tpacall_flags.toUpperCase().indexOf("TPNOTRAN") >= 0)
                    DEFAULT_TPACALL_TPNOTRAN = true;
                LOG_SVCINFO = getBooleanWithDefault(props, "log.svcinfo", false);
					
                // The order matters. initSystem and the environment dump use the fields just set.
                // initPool needs MONITOR_INTERVAL and the check-alive and failback flags, and the
                // factory passed in lets JTC register the same logging configuration.
                initSystem();
                printWebtEnvInfo();
				initPool(props, factory);
				initWebtAdminListener();

				WebtPropertiesInit.setInit(true);
			}
			else {
			    WebtPropertiesInit.setInit(false);
			}

		}
		catch (WebtConfigException e) {
		    // Any failure leaves the flag false; the stack trace goes to standard error because
		    // the failure may come before the file logger exists.
		    e.printStackTrace();
	        WebtPropertiesInit.setInit(false);
		}
		catch (Exception e) {
			e.printStackTrace();
	        WebtPropertiesInit.setInit(false);
		}
	}

    /**
     * Starts a daemon admin listener only when the webtadmin.port system property is set; a
     * non-numeric port makes Integer.parseInt throw, which internalInit catches and treats as a
     * failed initialisation.
     */
    private static void initWebtAdminListener() {
        logger.dev("initWebtAdminListener start");
        
        String port = System.getProperty("webtadmin.port", null);
        if (port != null) {
            WebtAdminListener listener = new WebtAdminListener(Integer.parseInt(port));
            listener.setDaemon(true);
            listener.start();
        }
        
        logger.dev("initWebtAdminListener port > "+ port);
    }

    /**
     * Returns null when getPropertiesFile finds no file, which callers treat as not configured. A
     * WebtConfigException raised while loading is not thrown but stored under key "load" in the
     * returned table for internalInit to report; other exceptions propagate, and the stream is
     * closed on every path.
     */
    private static Properties loadProperties() throws Exception {
        Properties props = null;
        FileInputStream in = null; 
        try {
        	File file = getPropertiesFile();
            if (file != null) {
            	in = new FileInputStream(file);	
            }
            if (in == null) {
                if (logger.isLoggable(WebtLogger.INFO)) {
                
                    logger.log("webt.properties file is not found");
                }
                return null;
            }

            props = new WebtProperty();
            props.load(in);
        }
        catch ( WebtConfigException e) {
            props.put("load", e);
        }		
        catch ( Exception e) {
            throw e;
        }
        finally {
            if( in != null) 
			try {
				in.close();
			} catch (IOException e) {
				
				e.printStackTrace();
			}
        }
        
        return props;

        
    }

    /**
     * Loads the field key table from FDL_FILE and then applies DEFAULT_CHARSET. A failed table
     * load is logged, not thrown, so startup goes on without the table.
     */
    public static void initSystem() {
		if (FDL_FILE != null) {
			try {
				WebtSystem.createDefaultFieldKeyTable(FDL_FILE);		
				logger.directLog(MessageUtil.getText(null, 5105, FDL_FILE));
			}
			catch (Exception e) {
				logger.directLog(MessageUtil.getText(null, 5106, FDL_FILE), e);
			}
		}

        if (DEFAULT_CHARSET != null) WebtSystem.setDefaultCharset(DEFAULT_CHARSET);

	}

	/**
	 * Prints webt's resource information.
	 */
	private static void printWebtEnvInfo() {
        // Builds the report only when INFO is enabled; 512 is just the initial buffer capacity.
        if (!(logger.isLoggable(WebtLogger.INFO))) return;
        StringBuffer buf = new StringBuffer(512);
        buf.append(LS).append("\t>>>>> WebtSystem Properties <<<<< ");
        buf.append(LS).append(logger.toString());
        buf.append(LS).append("\tfdl file                  : ").append(FDL_FILE);
        buf.append(LS).append("\tdefault character set     : ").append(DEFAULT_CHARSET); 
        buf.append(LS).append("\textended tmax header size : ").append(EXTENDED_HEADER);
        buf.append(LS).append("\tpool alive check          : ").append(ENABLE_CHECKALIVE); 
        buf.append(LS).append("\tdisable alive check log   : ").append(DISABLE_CHECKALIVELOG);
        buf.append(LS).append("\tmonitoring interval time  : ").append(MONITOR_INTERVAL).append(LS);
        
        if (logger.isLoggable(WebtLogger.INFO)) logger.log(buf.toString());

	}
	
	/**
	 * Strict lookups: a missing key throws a WebtConfigException naming the key, and a present
	 * value is trimmed.
	 */
	private static String getStringValue(String key) throws WebtConfigException {
        return getStringValue(props, key);
    }
    
    private static String getStringValue(Properties props, String key) throws WebtConfigException{
		String value = props.getProperty(key);
		
        if (value != null) {
            return value.trim();
        }
        else {
            throw new WebtConfigException("required key '"+key+"' is not set");
        }
	}
	
	private static int getIntegerValue(String key) throws WebtConfigException {
	    return getIntegerValue(props, key);
	}
	
	/**
	 * Strict integer lookup: a missing or unparsable value throws. The raw value is parsed without
	 * trimming, so "8080 " with a trailing blank is rejected.
	 */
	private static int getIntegerValue(Properties props, String key) throws WebtConfigException {
		String value = props.getProperty(key);
		

		if (value != null) {
		    try {
		        return Integer.parseInt(value); 
		    }
		    catch (NumberFormatException e) {
		        throw new WebtConfigException("invalid value '"+value+ "' for required key '"+key+"'");
		    }
		}
		else {
		    throw new WebtConfigException("required key '"+key+"' is not set");
		}
	}
	
	private static String getStringWithDefault(String key, String def) {
		return getStringWithDefault(props, key, def);
	}
	
	/**
	 * Lenient string lookup: a present value is trimmed and a missing key returns def, which may
	 * be null; an empty value comes back as "", not def.
	 */
	private static String getStringWithDefault(Properties props, String key, String def) {
		String value = props.getProperty(key);
		
		if (value != null) {
			return value.trim();
		}
		else {
			return def;
		}
	}
	
	private static boolean getBooleanWithDefault(String key, boolean def) {
		return getBooleanWithDefault(props, key, def);
	}
	
	/**
	 * Only "true", in any case, counts as true; any other present value, such as "yes" or "1",
	 * gives false rather than def.
	 */
	private static boolean getBooleanWithDefault(Properties props, String key, boolean def) {
		String value = props.getProperty(key);
		
		if (value != null) {
			return "true".equalsIgnoreCase(value.trim());
		}
		else {
			return def;
		}
	}

	private static int getIntegerWithDefault(String key, int def) {
        return getIntegerWithDefault(props, key, def);
    }
    
    /**
     * Lenient integer lookup: a missing key gives def, and an unparsable value is logged at debug
     * and also gives def. Like getIntegerValue it parses the raw, untrimmed text.
     */
    private static int getIntegerWithDefault(Properties props, String key, int def) {
        String value = props.getProperty(key);
        
        if (value != null) {
            try {
                return Integer.parseInt(value);
            }
            catch (NumberFormatException e) {
                logger.debug("invalid value '"+value+ "' for key '"+key+"'");
                return def;
            }
        }
        else {
            return def;
        }
    }

	private static int getPositiveIntegerWithDefault(String key, int def) {
	    return getPositiveIntegerWithDefault(props, key, def);
	}
		
   /**
    * Also maps 0 and negatives to def: tpTimeout=0 becomes 60. A default that is itself
    * non-positive, such as -1, comes back unchanged.
    */
   private static int getPositiveIntegerWithDefault(Properties props, String key, int def) {
        int value = getIntegerWithDefault(props, key, def);
        return (value > 0)? value: def;
    }

	/**
	 * Connection groups and their monitor are set up only when enableConnectionPool is true and
	 * connectionPool.groups is present. The JTC runtime is attempted either way, and initJtcPool
	 * returns by itself when no local name is configured.
	 */
	private static void initPool(Properties props, WebtJournalFactory factory) {
		boolean ENABLE_CONNECTIONPOOL = getBooleanWithDefault(props, "enableConnectionPool", false);
		String value = getStringWithDefault(props, "connectionPool.groups", null);
		if (ENABLE_CONNECTIONPOOL && value != null) {
		    configureConnectionPools(props, value);
			WebtConnectionPool.startMonitor(MONITOR_INTERVAL, ENABLE_CHECKALIVE, ENABLE_FAILBACK);
		}

        initJtcPool(factory);
	}

    /**
     * Builds the JTC runtime from the tux.* keys of the static props table. Globals are set on the
     * runtime first because configureLocalDomain copies them into each local domain. Locals are
     * registered before remotes because configureRemoteDomain resolves local names through
     * runtime.getLocalList(), and clusters come after remotes because they are checked against the
     * remote map. start(remotes) runs only after every domain and the default remote are set.
     */
    private static void initJtcPool(WebtJournalFactory factory) {
        //Multiple local name
        String localNames = getStringWithDefault("tux.local.name.list", "");
        
        //Single local name
        if(localNames.equals(""))
            localNames = getStringWithDefault("tux.local.name", "");
        
        //No local name setting = do not perform the initialization
        if(localNames.equals(""))
            return;

        // Reached only when tux.local.name.list, or failing that tux.local.name, is non-empty; the
        // list key wins over the single name.
        JTC_TEST_RECOVER = getBooleanWithDefault("tux.test.recover", false);
        JTC_TEST_XID     = getBooleanWithDefault("tux.test.xid.add", false);

        // These use the lenient lookup without a positivity check: an unparsable value takes the
        // DEFAULT_TUX_* constant, while 0 or a negative number is passed through.
        int bufferSize = getIntegerWithDefault("tux.buffer.size", WebtProperties.DEFAULT_TUXBUF_SIZE);
        int blockTimeout = getIntegerWithDefault("tux.default.timeout", WebtProperties.DEFAULT_TUX_TP_TIMEOUT);
        int txtimeout = getIntegerWithDefault("tux.default.txtimeout", WebtProperties.DEFAULT_TUX_TX_TIMEOUT);
        int readTimeout = getIntegerWithDefault("tux.default.readtimeout", WebtProperties.DEFAULT_TUX_READ_TIMEOUT);
        JTC_ALIVE_INTERVAL = getIntegerWithDefault("tux.alive.monitor.interval", 0);
        String pingServiceName = getStringWithDefault("tux.alive.monitor.svcname", DEFAULT_JTC_PING_SERVICE);
        int pingTimeout = getIntegerWithDefault("tux.alive.monitor.timeout", 0);
        int inboundThreadPoolSize = getIntegerWithDefault("tux.inbound.threadpool", 1);
        
        // Makes the factory built in internalInit available under the "$JTCLOG$" name, with the
        // same directory, file, level and buffer settings.
        WebtLogger.addFactory("$JTCLOG$", factory);
        
        TuxedoManager runtime = TuxedoManager.init();
        runtime.setTpTimeout(blockTimeout);
        runtime.setTxTimeout(txtimeout);
        runtime.setBufferSize(bufferSize);
        runtime.setReadTimeout(readTimeout);
        runtime.setPoolSize(inboundThreadPoolSize);
        
        if (DEFAULT_CHARSET != null) {
            runtime.setDefaultCharSet(DEFAULT_CHARSET);
        }
        else {
        	runtime.setDefaultCharSet("SYSTEM DEPENDENT");
        }
        
        // The ping service name and timeout are used only when the interval is positive.
        if (JTC_ALIVE_INTERVAL > 0) {
            runtime.setAliveMonitor(pingServiceName, JTC_ALIVE_INTERVAL, pingTimeout);
        }
        
        //setting FML16 and FML32 both with the same variable
        String table = getStringWithDefault("tux.default.table", null);
        if (table != null) {
            runtime.setFMLTable(table);
        }
        
        //setting when using FML32 as default
    	String fmlfile = getStringWithDefault("tux.default.table.file", null);
        if (fmlfile != null) {
            // The boolean chooses the variant: true for tux.default.table.file and false for
            // tux.default.table.file.16; when both keys are set, both calls run.
            runtime.setFMLTableFromFile(fmlfile, true);
        }
        
        //setting when using FML16 as default
    	fmlfile = getStringWithDefault("tux.default.table.file.16", null);
        if (fmlfile != null) {
            runtime.setFMLTableFromFile(fmlfile, false);
        }
        
		// The whole list is trimmed here, and configureLocalDomain trims each name.
		LinkedHashMap<String, TuxedoLocalDomain> locals = configureLocalDomain(runtime, localNames.trim());
        runtime.setLocalList(locals);

        // Required: a missing tux.remote.name.list throws a WebtConfigException out of
        // internalInit, which leaves the init flag false.
        String remoteNames = getStringValue("tux.remote.name.list");
        // Read raw and trimmed at the call; an empty value produces an empty cluster map.
        String clusterNames = props.getProperty("tux.cluster.name.list");

		LinkedHashMap<String, TuxedoRemoteDomain> remotes = configureRemoteDomain(runtime, remoteNames.trim());
		if (clusterNames != null) {
			LinkedHashMap<String, TuxedoClusteredDomainInfo> clusters = configureClusteredDomain(runtime, clusterNames.trim(), remotes);
            runtime.setClusterList(clusters);
		}

        String defaultDomain = getStringWithDefault("tux.default.remote", null);
        // A missing tux.default.remote passes null.
        runtime.setDefaultRemote(defaultDomain);

        
        if (logger.isLoggable(WebtLogger.INFO)) {
    		Iterator it = locals.values().iterator();
    		TuxedoLocalDomain local;
    	
        	while (it.hasNext()) {
        		local = (TuxedoLocalDomain)it.next();
                logger.log(local.configuration());
        	}        	
        }
        
        runtime.start(remotes);

        String register = getStringWithDefault("tux.mbean", "false");
        logger.log("tux.mbean : " + register);
        
    	// Accepts "T" exactly or "true" in any case. The JtcAdmin MBean is registered once, then a
    	// service MBean is initialised for each local name in declaration order.
    	if (register.equals("T") || register.equalsIgnoreCase("true")) {
    		WebtMBeanServerRegister.registerMBean(new JtcAdmin(), "jtcadmin", "JTCConnectionGroup");
    		Iterator<String> iter = locals.keySet().iterator();
    		
    		while (iter.hasNext()) {
    			TuxedoManager.getManager().initJeusSvcMBean(iter.next());
    		}
    	}
        
        if (logger.isLoggable(WebtLogger.INFO)) {
    		Iterator it = remotes.values().iterator();
    		TuxedoRemoteDomain rd;
    	
        	while (it.hasNext()) {
        		rd = (TuxedoRemoteDomain)it.next();
                logger.log(rd.toString());
        	}        	
        }
        
    }

	private static void configureBeansService(TuxedoLocalDomain local, String value) {
        configureBeansService(props, local, value, false);
	}
	/**
	 * Each comma-separated service name needs tux.beans.<name>.class; a missing class key throws
	 * and skips the remaining names. isNew goes to addService: it is false at startup and true
	 * when reconfigJTCEjb rebuilds the services.
	 */
	private static void configureBeansService(Properties props, TuxedoLocalDomain local, String value, boolean isNew) {
		StringTokenizer tokens = new StringTokenizer(value, ",");

		while (tokens.hasMoreTokens()) {
		    String serviceName = tokens.nextToken().trim();
			String className = getStringValue(props, "tux.beans."+serviceName+".class");

			BeansServiceDescriptor service = new BeansServiceDescriptor(serviceName, className);
			local.addService(service, isNew);
		}
	}

	/**
	 * Creates each listed group in order, trimming the names. A group whose settings raise a
	 * WebtConfigException is skipped unless the error code is -2. Because clustered groups look up
	 * their targets, a clustered name must come after its shared targets in the list. The admin
	 * MBean is registered after the loop, and a WebtExternalResourceException from it is ignored.
	 */
	private static void configureConnectionPools(Properties props, String value) {
        List<String> groups = new ArrayList<String>();
 
		String[] tokens = value.split(",");

		for (int i = 0; i < tokens.length; i++) {

            String groupName = tokens[i].trim();
            
			try {
			    createGroup(props, groupName);
                groups.add(groupName);
			}
			catch (WebtConfigException e) {
				// an encryption setting that conflicts with the header type aborts the whole pool setup
			    if (e.getErrorCode() == -2) {
                   throw e;
			    }
				continue;
			}
		}

        String register = getStringWithDefault("webt.mbean", "false");
        
        try {
            // webt.mbean accepts "T" or "true" in any case; the MBean is seeded with the current
            // static monitor, fdl file and auto-close settings.
            if (register.equals("T") || register.equalsIgnoreCase("true")) {
                WebtAdmin webtadmin = new WebtAdmin();
                webtadmin.setCheckAlive(ENABLE_CHECKALIVE);
                webtadmin.setFailBack(ENABLE_FAILBACK);
                webtadmin.setInterval(MONITOR_INTERVAL);
                webtadmin.setFdlFile(FDL_FILE);
                webtadmin.setAutoClose(ENABLE_AUTOCLOSE);
           
                WebtMBeanServerRegister.registerMBean(webtadmin, "webtconnadmin", "WebtConnAdmin");
            }
            
        }
        catch (WebtExternalResourceException e) {
        }
	}

	
    /**
     * Builds a clustered group over shared groups that already exist in WebtConnectionPool.
     * cluster is required, while clusterBackup is optional because its missing-key exception is
     * swallowed. jmsName switches to one of four factory types chosen by jmsType, and an unknown
     * jmsType throws WebtException 32. The group is registered only after its targets, timeout and
     * backup are set.
     */
    private static WebtConnectionGroup createClusteredGroup(Properties props, String groupName) {
        int CONNECTION_TIMEOUT = getPositiveIntegerWithDefault(props, "connectionPool."+groupName+".connectTimeout",DEFAULT_CONNECTION_TIMEOUT);
        String clusteres = getStringValue(props, "connectionPool."+groupName+".cluster");
        String backup = null;
        
		try {
			backup = getStringValue(props, "connectionPool."+groupName+".clusterBackup");
		}
		catch (WebtConfigException e) {
		}        

		String HMSNAME  = getStringWithDefault(props, "connectionPool."+groupName+".jmsName", null);
		String HMSTYPE  = getStringWithDefault(props, "connectionPool."+groupName+".jmsType", null);
		
		ClusteredWebtConnectionGroup group;
		
		if ( HMSNAME == null) {
			group = new ClusteredWebtConnectionGroup(groupName);
		}
		else {
			if ( HMSTYPE.equalsIgnoreCase("queue")) {
				group = new WebtClusteredQueueConnectionFactory(groupName, HMSNAME);
			}
			else if ( HMSTYPE.equalsIgnoreCase("topic")) {
				group = new WebtClusteredTopicConnectionFactory(groupName, HMSNAME);	
			}
			else if(HMSTYPE.equalsIgnoreCase("xaqueue")) {
				group = new WebtClusteredXAQueueConnetionFactory(groupName, HMSNAME);
			}
			else if(HMSTYPE.equalsIgnoreCase("xatopic")) {
				group = new WebtClusteredXATopicConnectionFactory(groupName, HMSNAME);
			}
			else 
				throw new WebtException(32, " hms type is not set ");
		}
		
		StringTokenizer tokens2 = new StringTokenizer(clusteres, ",");

		while (tokens2.hasMoreTokens()) {
			// Target names are not trimmed, so "A, B" looks up " B" and throws invalid cluster
			// target; each target must also be of type shared.
			String targetName = tokens2.nextToken();
			WebtConnectionGroup target = WebtConnectionPool.getGroup(targetName);
        
			if (target == null || !"shared".equalsIgnoreCase(target.getType())) {
				throw new WebtConfigException("invalid cluster target "+targetName);
			}
			group.addConnectionGroup(targetName, target);
		}

		group.setTimeout(CONNECTION_TIMEOUT);
		if (backup != null) {
			// The backup is looked up by name and cast, so it must be a clustered group created
			// earlier; naming a shared group makes the cast fail.
			group.setBackupGroup((ClusteredWebtConnectionGroup)WebtConnectionPool.getGroup(backup));
		}
          
		WebtConnectionPool.putConnectionGroup(groupName, group);
		
		return group;		
    }
    
    /**
     * Reads every per-group key with the DEFAULT_* constants as fallbacks and hands them to
     * WebtConnectionPool.createGroup. hostAddr and hostPort are mandatory, and the backup pair
     * defaults to null and -1. Timeouts use the positive-only lookup while pool sizes and idle
     * time use the plain one, so initCapacity=0 is kept but tpTimeout=0 becomes 60.
     */
    private static WebtConnectionGroup createConnectionGroup(Properties props, String groupName) throws Exception {

		String HOSTADDR = getStringValue(props, "connectionPool."+groupName+".hostAddr");
		int HOSTPORT = getIntegerValue(props, "connectionPool."+groupName+".hostPort");
			
		String HOSTBACKUPADDR = getStringWithDefault(props, "connectionPool."+groupName+".hostBackupAddr", null);
		int HOSTBACKUPPORT = getIntegerWithDefault(props, "connectionPool."+groupName+".hostBackupPort", -1);

		boolean ENCRYPTION = getBooleanWithDefault(props, "connectionPool."+groupName+".encryption", DEFAULT_ENCRYPTION_POLICY);
	
	    boolean CHECK = getBooleanWithDefault(props, "connectionPool."+groupName+".check", DEFAULT_CHECK_ACQUIRED);
	    
	    String USERNAME = getStringWithDefault(props, "connectionPool."+groupName+".userName", null);
		String USERPASSWD = getStringWithDefault(props, "connectionPool."+groupName+".userPasswd", null);
		String DOMAINNAME = getStringWithDefault(props, "connectionPool."+groupName+".domainName", null);
		String DOMAINPASSWD = getStringWithDefault(props, "connectionPool."+groupName+".domainPasswd", null);
	
	
		boolean PROVISION = getBooleanWithDefault(props, "connectionPool."+groupName+".fair.provision", DEFAULT_PROVISION);
	
		int POOL_INITSIZE = getIntegerWithDefault(props, "connectionPool."+groupName+".initCapacity", DEFAULT_INIT_POOL);
			
		int POOL_MAXSIZE  = getIntegerWithDefault(props, "connectionPool."+groupName+".maxCapacity", DEFAULT_MAX_POOL);
			
		int POOL_RATE  = getIntegerWithDefault(props, "connectionPool."+groupName+".incrementRate", DEFAULT_INCREASE_RATE);
        
		int MAXIDLE_TIME  = getIntegerWithDefault(props, "connectionPool."+groupName+".maxIdleTime", DEFAULT_IDLE_TIME);
			
		int TPTIMEOUT = getPositiveIntegerWithDefault(props, "connectionPool."+groupName+".tpTimeout", DEFAULT_TP_TIMEOUT);
		int TXTIMEOUT = getPositiveIntegerWithDefault(props, "connectionPool."+groupName+".txTimeout", DEFAULT_TX_TIMEOUT);
		int TX_BLOCKTIMEOUT = getPositiveIntegerWithDefault(props, "connectionPool."+groupName+".txBlockTimeout", DEFAULT_TXBLOCK_TIMEOUT);
		int CONNECTION_TIMEOUT = getPositiveIntegerWithDefault(props, "connectionPool."+groupName+".connectTimeout",DEFAULT_CONNECTION_TIMEOUT);

        // checkAliveTimeout falls back to the connection timeout default, 20.
        int CHECK_ALIVE_TIMEOUT = getPositiveIntegerWithDefault(props, "connectionPool."+groupName+".checkAliveTimeout",DEFAULT_CONNECTION_TIMEOUT);
		
        String HEADER_TYPE = getStringWithDefault(props, "connectionPool."+groupName+".header.type",DEFAULT_HEADER_TYPE);
		// The check compares with DEFAULT_HEADER_TYPE, not the literal "default": when the
		// tmaxapmgid system property is true, extendedV4 is the header type refused together with
		// encryption.
		if( HEADER_TYPE.equals(DEFAULT_HEADER_TYPE)) {
			if( ENCRYPTION == true) {
				throw new WebtConfigException(-2, MessageUtil.getText("", 9011));
			}
		}
		
		String HMSNAME  = getStringWithDefault(props, "connectionPool."+groupName+".jmsName", null);
		String HMSTYPE  = getStringWithDefault(props, "connectionPool."+groupName+".jmsType", null);
		int EVENT_FLAG = 0;
		////////////////////////////////////////////////////////////////
		// For Event Property
		boolean ENABLE_EVENT = getBooleanWithDefault(props, "connectionPool."+groupName+".enableEvent", false); 
		boolean SINGLE_THREAD = getBooleanWithDefault(props, "connectionPool."+groupName+".singleThread", false);
		String HANDLER_NAME = null;
		// With enableEvent set, eventSvcType becomes required. Recognised names OR bits into
		// EVENT_FLAG: "broadcast,notify" gives 2|4 = 6, "all" sets 0x7f, and unknown names are
		// skipped.
		if(ENABLE_EVENT) {
			
			String events = getStringValue(props, "connectionPool."+groupName+".eventSvcType");
			StringTokenizer lists = new StringTokenizer(events, ",");
			
			while(lists.hasMoreTokens()) {
				String eventType = lists.nextToken().trim();
				if (eventType.equalsIgnoreCase("all")) EVENT_FLAG |= 0x7f;
                else if (eventType.equalsIgnoreCase("broadcast")) EVENT_FLAG |= 2;
                else if (eventType.equalsIgnoreCase("sendtocli")) EVENT_FLAG |= 8;
                else if (eventType.equalsIgnoreCase("notify")) EVENT_FLAG |= 4;
                else if (eventType.equalsIgnoreCase("acall")) EVENT_FLAG |= 0x10;
				else continue;
			}
			
			HANDLER_NAME = getStringWithDefault(props, "connectionPool."+groupName+".eventHandler", null);
     		// The handler class is loaded up front when the group is not single-threaded, or when
     		// it is single-threaded and a handler is named. A ClassNotFoundException reaches
     		// createGroup, which logs it and leaves this group out.
     		if((!SINGLE_THREAD)||(SINGLE_THREAD && HANDLER_NAME!=null))
				Class.forName(HANDLER_NAME);				
		}
		
		return WebtConnectionPool.createGroup(
			groupName, HOSTADDR, HOSTPORT, HOSTBACKUPADDR, HOSTBACKUPPORT, 
			ENCRYPTION, USERNAME, USERPASSWD, DOMAINNAME, DOMAINPASSWD, 
			POOL_INITSIZE, POOL_MAXSIZE, POOL_RATE, MAXIDLE_TIME, PROVISION, 
			CONNECTION_TIMEOUT, TPTIMEOUT, TXTIMEOUT, TX_BLOCKTIMEOUT, CHECK_ALIVE_TIMEOUT, HEADER_TYPE, CHECK,
			ENABLE_EVENT, EVENT_FLAG, HANDLER_NAME, ENABLE_AUTOCLOSE, HMSNAME, HMSTYPE, SINGLE_THREAD);    
    }
    
	/**
	 * Builds cluster descriptors in list order. Each cluster requires
	 * tux.<cluster>.remote.name.list, whose trimmed names must already be in domains or a
	 * WebtConfigException is thrown. The cluster's services are then registered as cluster
	 * services through addServiceName.
	 */
	private static LinkedHashMap<String, TuxedoClusteredDomainInfo> configureClusteredDomain(TuxedoManager runtime, String value, LinkedHashMap<String, TuxedoRemoteDomain> domains) {
    	LinkedHashMap<String, TuxedoClusteredDomainInfo> clusters = new LinkedHashMap<String, TuxedoClusteredDomainInfo>();

    	if(value.equals("")) {
    		return clusters;
    	}
        
    	String [] namelist = value.split(",");
		
    	for(int i=0;i<namelist.length;i++) {
    		String clusterName = namelist[i];
                clusterName = clusterName.trim();
        	if ((clusterName == null)||clusterName.equals(""))
				continue;
        		// getStringValue throws when the key is missing and otherwise returns a trimmed
        		// string, so only an empty value reaches the next test and yields a cluster with
        		// no members.
        		String remotes = getStringValue("tux."+clusterName+".remote.name.list");
                ArrayList remoteList = new ArrayList();
        		if ((remotes != null)&&!remotes.equals("")) {
        			String [] namelist2 = remotes.split(",");
        			for (int j=0;j<namelist2.length;j++) {
        				String remoteName = namelist2[j];
                            remoteName = remoteName.trim();
        				if (!domains.containsKey(remoteName)) {
        					throw new WebtConfigException("cluster ["+clusterName+"] has wrong remote doamin name ["+remoteName+"]");
                        }
        				remoteList.add(remoteName);
        			}
        		}
        	
        		int loadbalancing;
        		long noentTime;
        		boolean acallRetry;
        	try {
        		// A missing loadbalancing key throws inside the try, and the catch resets all
        		// three settings to round robin, no available time and no acall retry, even when
        		// availableTime or acallRetry are set.
        		String loadBalancing = getStringValue("tux."+clusterName+".loadbalancing");
        		acallRetry = getBooleanWithDefault("tux."+clusterName+".acallRetry", false);
				
        		// availableTime is read in seconds and stored in milliseconds: 30 gives 30000, and
        		// 0, a negative or an unparsable value gives 0.
        		noentTime = getPositiveIntegerWithDefault("tux."+clusterName+".availableTime", 0)*1000L;

        		// 1: least running request, 0: default balancing
        		if((loadBalancing.equalsIgnoreCase("LR")) || (loadBalancing.equalsIgnoreCase("LRR")) 
                  || (loadBalancing.equalsIgnoreCase("least_running_request"))) {
        			loadbalancing = TuxedoClusteredDomainInfo.LEAST_RUNNING_REQUEST; 
        		}
        		else {
        			loadbalancing = TuxedoClusteredDomainInfo.ROUND_ROBIN;
        		}
        	}
        	catch(WebtConfigException e) {
        		loadbalancing = TuxedoClusteredDomainInfo.ROUND_ROBIN;
        		noentTime = 0L;
        		acallRetry = false;
        	}
        	
        	TuxedoClusteredDomainInfo cluster = new TuxedoClusteredDomainInfo(clusterName, remoteList,loadbalancing, noentTime, acallRetry);
        		
        	clusters.put(clusterName, cluster);
        	addServiceName(clusterName, runtime, false);
    	}
    	return clusters;
    }

    /**
     * Builds remote domains in list order from the tux.<domain>.* keys. Buffer size and timeouts
     * are -1 when unset, thread min and max 1, compression threshold 0, and packet logging none
     * over the range 0 to Integer.MAX_VALUE. Each domain is bound to a local domain, gets its main
     * and mirror addresses, registers its services and joins that local's domain list.
     */
    private static LinkedHashMap<String, TuxedoRemoteDomain> configureRemoteDomain(TuxedoManager runtime, String value) {
		LinkedHashMap<String, TuxedoRemoteDomain> remotes = new LinkedHashMap<String, TuxedoRemoteDomain> ();

		StringTokenizer tokenizer = new StringTokenizer(value, ",");

        Map<String, TuxedoLocalDomain> locals = runtime.getLocalList();
		
		while (tokenizer.hasMoreTokens()) {
            String domainName = tokenizer.nextToken().trim();
            
			int bufferSize = getIntegerWithDefault("tux."+domainName+".buffer.size", -1);
			int tpTimeout = getIntegerWithDefault("tux."+domainName+".default.timeout", -1);
			int txtimeout = getIntegerWithDefault("tux."+domainName+".default.txtimeout", -1);
			int readTimeout = getIntegerWithDefault("tux."+domainName+".default.readtimeout", -1);
			int min = getIntegerWithDefault("tux."+domainName+".thread.min", 1);
			int max = getIntegerWithDefault("tux."+domainName+".thread.max", 1);
			int compressThreshold = getIntegerWithDefault("tux."+domainName+".compress.size", 0);
			
			int inLogging = getLoggingType(getStringWithDefault("tux."+domainName+".in.logging", "none"));
			int inLoggingStart = getIntegerWithDefault("tux."+domainName+".in.logging.start", 0);
			int inLoggingEnd = getIntegerWithDefault("tux."+domainName+".in.logging.end", Integer.MAX_VALUE);
			int outLogging = getLoggingType(getStringWithDefault("tux."+domainName+".out.logging", "none"));
			int outLoggingStart = getIntegerWithDefault("tux."+domainName+".out.logging.start", 0);
			int outLoggingEnd = getIntegerWithDefault("tux."+domainName+".out.logging.end", Integer.MAX_VALUE);
			
			String localName = getStringWithDefault("tux."+domainName+".local.domain.name", null);
			
			// Without local.domain.name the domain binds to the single local domain. With two or
			// more locals the name is required, and with none a WebtConfigException is thrown.
			if(localName == null) {
				if(locals.size() > 1) {
					if ((localName == null)||!locals.containsKey(localName))
						throw new WebtConfigException("tuxedo domain ["+domainName+"] has wrong local name ["+localName+"]");
				}
				
				Iterator<String> it = runtime.getLocalList().keySet().iterator();
				
				if(it.hasNext()) {
                    localName = it.next();
				}
				else {
					throw new WebtConfigException("There must be at least one local name");
				}
			}
			else if (!locals.containsKey(localName)) {
				throw new WebtConfigException("tuxedo domain ["+domainName+"] has wrong local name ["+localName+"]");
			}
			
			TuxedoRemoteDomain remote = new TuxedoRemoteDomain(
			    	domainName,localName, bufferSize, tpTimeout, txtimeout, readTimeout, min, max,
				compressThreshold, inLogging, inLoggingStart, inLoggingEnd, outLogging, outLoggingStart, outLoggingEnd);
			
            // Unsuffixed keys win over the .0 keys: addr, then addr.0; port, then port.0;
            // interval, then interval.0, then 20.
            String mainAddr = getStringWithDefault("tux."+domainName+".addr",getStringWithDefault("tux."+domainName+".addr.0", null));
            int mainPort = getIntegerWithDefault("tux."+domainName+".port",getIntegerWithDefault("tux."+domainName+".port.0", 0));
            int mainInterval = getIntegerWithDefault("tux."+domainName+".interval",getIntegerWithDefault("tux."+domainName+".interval.0",20));
           
			// The main address is mandatory and its port must be at least 1024.
			if( mainAddr == null || mainPort < 1024) {
				throw new WebtConfigException("tuxedo domain address of " + domainName +" is not specified for");
			}
			
			// Only "true", in any case, sets the newer flag.
			String newerString = getStringWithDefault("tux."+domainName+".newer","false");
			boolean newer = false;
			if (newerString.equalsIgnoreCase("true")) {
				newer = true;
			}
			remote.setNewer(newer);
			
			remote.setMainAddress(mainAddr, mainPort, mainInterval);
			
			boolean notx = getBooleanWithDefault("tux."+domainName+".notx", false);
			remote.setNotx(notx);
			
			String backup = getStringWithDefault("tux."+domainName+".backup", null);
			remote.setBackupInfo(backup);
			
			// Up to two mirrors, from suffixes 1 and 2; a pair is added only when its address is
			// set and its port is above 1024, otherwise it is passed over without error.
			for (int i = 1; i < 3 ; i++) {
			    String addr = getStringWithDefault("tux."+domainName+".addr."+i, null);
				int port = getIntegerWithDefault("tux."+domainName+".port."+i, 0);
				int interval = getIntegerWithDefault("tux."+domainName+".interval."+i,20);
				if( addr != null && port > 1024) {
					remote.addMirrorAddress(addr, port, interval);
				}
				else {
					continue;
				}
			}
            // isNew is false here; reconfigJTCService registers the same keys with true.
            addServiceName(domainName, runtime, true);
            if (localName != null) {
                runtime.getLocalDomain(localName).addDomainList(domainName);
            }
			remotes.put(domainName, remote);
		}
		return remotes;
	}

	/**
	 * Creates one local domain per name, seeded with the runtime's global buffer size, timeouts
	 * and pool size, so those setters must have run first. Listen address, port and packet logging
	 * come from tux.local.<name>.* with tux.local.* as the fallback. The bean and EJB service
	 * lists are global, so every local domain gets the same services.
	 */
	private static LinkedHashMap<String, TuxedoLocalDomain> configureLocalDomain(TuxedoManager runtime, String value) {
        LinkedHashMap<String, TuxedoLocalDomain> loclas = new LinkedHashMap<String, TuxedoLocalDomain>();

        StringTokenizer tokenizer = new StringTokenizer(value, ",");

        while (tokenizer.hasMoreTokens()) {

            String localName = tokenizer.nextToken().trim();

			String localIpAddress = findValidStringProperties("tux.local.",localName + ".","listen.ip","");
			// The port ends as -1 when neither the per-name nor the general key is set.
			int localPortNo = findValidIntegerProperties("tux.local.",localName + ".","listen.port", -1);
			int logging = getLoggingType(findValidStringProperties("tux.local.",localName + ".","logging","none"));
			int loggingStart = findValidIntegerProperties("tux.local.",localName + ".","logging.start", 0);
			int loggingEnd = findValidIntegerProperties("tux.local.",localName + ".","logging.end", Integer.MAX_VALUE);
			
            TuxedoLocalDomain local = new TuxedoLocalDomain(localName, runtime.getBufferSize(), runtime.getTpTimeout(), runtime.getTxTimeout(),
            	runtime.getReadTimeout(), runtime.getPoolSize(), localIpAddress,localPortNo, logging, loggingStart, loggingEnd);
            String beans = getStringWithDefault("tux.beans.service.list", null);
            if (beans != null) configureBeansService(local, beans.trim());
            String ejbs = getStringWithDefault("tux.ejbs.service.list", null);
            if (ejbs != null) configureEjbsService(local, ejbs.trim());

            loclas.put(localName, local);
		}
 
		return loclas;
	}
    
    /**
     * Tries the per-name key first and falls back to the general key whenever the result equals
     * the default, so a per-name value equal to the default also defers to the general one. For
     * example, an empty per-name listen.ip with tux.local.listen.ip set takes the general address.
     */
    private static String findValidStringProperties(String prefix, String specificName, String postfix, String default_value) {
    	String prop = getStringWithDefault(prefix+specificName+postfix, default_value);
    	if(prop.equals(default_value)) {
    		prop = getStringWithDefault(prefix+postfix, default_value);
    	}
    	return prop;
	}

    /**
     * Same fallback rule as findValidStringProperties, comparing ints: with the default -1, an
     * unset tux.local.L1.listen.port and tux.local.listen.port=9000 give 9000.
     */
    private static int findValidIntegerProperties(String prefix, String specificName, String postfix, int default_value) {
    	int prop = getIntegerWithDefault(prefix+specificName+postfix, default_value);
    	if(prop == default_value) {
    		prop = getIntegerWithDefault(prefix+postfix, default_value);
    	}
    	return prop;    	
	}
    
    @SuppressWarnings("unused")
    private static boolean findValidBooleanProperties(String prefix, String specificName, String postfix, boolean default_value) {
    	boolean prop = getBooleanWithDefault(prefix+specificName+postfix, default_value);
    	if(prop == default_value) {
    		prop = getBooleanWithDefault(prefix+postfix, default_value);
    	}
    	return prop;
	}
    
    /**
     * Service names for a domain or cluster come from tux.<name>.svc, and the result is null when
     * the key is absent.
     */
    private static String getServiceNames(Properties props, String domainName) {
	    return getStringWithDefault(props, "tux."+domainName+".svc", null);
	}
    
	private static void addServiceName(String domainName, TuxedoManager runtime, boolean remote) {
	    addServiceName(props, domainName, runtime, remote, false);
	}
    
	/**
	 * Splits on commas and whitespace, so "SVC1, SVC2 SVC3" yields three names. remote chooses
	 * domain or cluster registration. isNew is passed through unchanged; reconfigJTCService sets
	 * it while between initNewServiceInfo and changeNewServiceInfo.
	 */
	private static void addServiceName(Properties props, String domainName, TuxedoManager runtime, boolean remote, boolean isNew) {
		String svcs = getServiceNames(props, domainName);
		if (svcs != null) {
			StringTokenizer tokenizer1 = new StringTokenizer(svcs, ", \t\n\r\f");
	        
			while (tokenizer1.hasMoreTokens()) {
                String svcName = tokenizer1.nextToken().trim();
				if(remote) {
                    runtime.addRemoteDomainService(svcName, domainName, isNew);
				}
				else {
					runtime.addRemoteClusterService(svcName, domainName, isNew);
				}
			}
		}
	}
	
	
	/**
	 * Reconfigure Logger with the properties reloaded from the file
	 */
	public static void reconfigLogger() {
        // Rereads the file and applies only the logging keys; a load exception is wrapped in a
        // WebtConfigException carrying its text.
        Properties props = null;
        try {
            props = loadProperties();
        }
        catch (Exception e) {
            throw new WebtConfigException("fail load properties file ["+e.toString()+"]");
        }

	    reconfigLogger(props);
	    
	}
	
	/**
	 * Reloads the file into the shared props table, replacing what internalInit loaded, then
	 * rebuilds every group for a null list or recreates only the named ones. A missing file throws
	 * before any group is touched.
	 */
	public static void addGroup(String[] groupList, long timeout)
    {
        try {
            props = loadProperties();
        }
        catch (Exception e) {
            throw new WebtConfigException("fail load configuration file");
        }
        if (props == null) throw new WebtConfigException("fail load configuration file");
        if (groupList == null) {
            restartAllGroups(props, timeout);
        }
        else {
            createGroup(props, groupList, timeout);
        }
       
    }

	
	/**
	 * Checks every name against connectionPool.groups, then stops the monitor and waits for
	 * connections before recreating each group from props. endReconfig in finally runs on every
	 * path, including a failed name check, and restarts the monitor from the shared props.
	 */
	private static void createGroup(Properties props, String[] groupList, long timeout) {

	    
        try {
            isGroupInProps(props, groupList);
            checkCanStartReconfig(timeout, true);
            for (int i = 0; i < groupList.length ; i++) {
                String groupName = groupList[i];
                WebtConnectionGroup preGroup = WebtConnectionPool.getGroup(groupName);
                // An existing group of that name is removed first so that it is rebuilt from the
                // file's current settings.
                if(preGroup != null){
                    removeGroup(new String[]{groupName});
                }
                createGroup(props, groupName);
            }
            
        }
        finally {
            endReconfig(true);
        }
	}
	
	/**
	 * Trims the caller's names in place and requires each to equal a trimmed entry of
	 * connectionPool.groups; the first unknown name throws.
	 */
	private static void isGroupInProps(Properties props, String[] chkGroup)
	{
        String propsGroups = props.getProperty("connectionPool.groups", null);
        String[] propsGroup = propsGroups.split(",");
        boolean chk = true;
		
		for (int i = 0; i < chkGroup.length; i++ ) {
            chk = false;
			chkGroup[i] = chkGroup[i].trim();
            for (int j = 0; j < propsGroup.length; j++ ) {
                propsGroup[j] = propsGroup[j].trim();
                if (chkGroup[i].equals(propsGroup[j])) {
                    chk = true;
                }
            }
            
            if (chk == false) {
				throw new WebtConfigException("fail - properties dosn't include group["+chkGroup[i]+"]");
			}
			
		}
	}
	

	/**
	 * Stops the monitor and waits until startWait succeeds within timeout. It then passes a null
	 * list to WebtConnectionPool.removeGroup and rebuilds the groups from props, using the same
	 * enable check as initPool. The monitor is restarted by endReconfig, not by
	 * configureConnectionPools.
	 */
	private static void restartAllGroups(Properties props, long timeout) {

        try {
            checkCanStartReconfig(timeout, true);
            removeGroup((String[])null);
            String value = getStringWithDefault(props, "connectionPool.groups", null);
            if (getBooleanWithDefault(props, "enableConnectionPool", false) && value != null) configureConnectionPools(props, value);
        }
        finally {
            endReconfig(true);
        }
	}


	
	/**
	 * Create a connection group instance using values in the given Properties
	 * @param props
	 * @param groupName
	 */
	private static void createGroup(Properties props, String groupName) {

		// type defaults to shared; any value other than shared or clustered, in any case, is
		// rejected before anything is built.
		String type = getStringWithDefault(props, "connectionPool."+groupName+".type", "shared");
		int GROUP_TYPE;

		// 11: shared, 14: clustered
		if ("shared".equalsIgnoreCase(type)) {
			GROUP_TYPE = 11;
		}
		else if ("clustered".equalsIgnoreCase(type)) {
			GROUP_TYPE = 14;				
		}
		else {
			throw new WebtConfigException("["+groupName+"] invalid pool type "+type);
		}

		try {
			WebtConnectionGroup group;
			if (GROUP_TYPE == 14) {
				group = createClusteredGroup(props, groupName);
			}
			else {
				group = createConnectionGroup(props, groupName);
			}
        
			if (logger.isLoggable(WebtLogger.INFO)) logger.log(group.toString());
		}
		catch (WebtConfigException e) {
			WebtLogger.getDefaultLogger().log("fail to initialize connection group "+groupName, e);				
            throw e;
		}
		catch (Throwable e) {
			WebtLogger.getDefaultLogger().log("fail to initialize connection group "+groupName, e);				
		}
    

	} 
	
	/**
	 * Remove the connection groups of the given group names
	 * @param groupList List of group names to be removed
	 */
	public static void removeGroup(String[] groupList) {
	    

		// Delegates directly, passing a null list on as it is.
		WebtConnectionPool.removeGroup(groupList);
	    
	}
	
    /**
     * Restarts the monitor from the shared props table, that is, from the file last loaded by
     * internalInit or addGroup, not from any admin-supplied Properties.
     */
    private static void startMonitor() {
        startMonitor(props);
        
    }
    
    private static void stopMonitor() {
        WebtConnectionPool.stopMonitor();
    }
	
	/**
	 * Reconfigure Monitor with the properties reloaded from the file
	 */
	public static void reconfigPoolMonitor() {
        // The monitor is stopped before the file is read, so a load failure or a missing file
        // throws with the monitor left stopped.
        stopMonitor();
        
        Properties props= null;
        try {
            props = loadProperties();
        }
        catch (Exception e) {
            throw new WebtConfigException("fail load properties file ["+e.toString()+"]");
        }
        if (props == null) throw new WebtConfigException("fail load configuration file");
	    startMonitor(props);	    
	}


    /**
     * Reads the three monitor keys with the same defaults as internalInit into locals and starts
     * the monitor with them.
     */
    private static void startMonitor(Properties props) {
        boolean ENABLE_FAILBACK = getBooleanWithDefault(props, "monitoring.pool.failback", false);
        boolean ENABLE_CHECKALIVE = getBooleanWithDefault(props, "monitoring.pool.checkAlive", false);
        int MONITOR_INTERVAL = getIntegerWithDefault(props, "monitoring.pool.interval", DEFAULT_MONITOR_INTERVAL);
        WebtConnectionPool.startMonitor(MONITOR_INTERVAL, ENABLE_CHECKALIVE, ENABLE_FAILBACK);
        
        
    }


	/**
	 * write new webt.properties with current webt's status
	 */
	public static void writeProperties() {
        // The backup copy is made first, so the previous contents survive if the rewrite fails.
        createBackupPropertiesFie();
        createNewPropertiesFile();
	}


	/**
	 * create new properties with current status
	 */
	private static void createNewPropertiesFile() {
	    
	    // Rewrites the file found by getPropertiesFile in place and throws when none can be
	    // located; nothing new is created.
	    File file = getPropertiesFile(); 
	    if (file == null ) throw new WebtConfigException("can't file properties file");
            
	    
        RandomAccessFile newFile = null;
        FileLock lock = null;
		try {
		    newFile = new RandomAccessFile(file, "rw");
            // Takes an exclusive lock on the whole file through its channel before truncating it
            // to zero length.
            lock = newFile.getChannel().lock();
            newFile.setLength(0);
		    
        
		    // Sections are written in this order from the live state: logger, pool monitor, pool
		    // groups, then the remaining switches; an IOException becomes a WebtConfigException
		    // naming the path.
		    writeLoggerProperties(newFile);
			writePoolMonitor(newFile);
            writePoolGroup(newFile);
            writeEtcInfo(newFile);
            // Closed and nulled here so the finally block does not close it again; closing the
            // channel also releases the lock.
            newFile.close();
            newFile = null;
			
		}
		catch (IOException e) {
		    throw new WebtConfigException("can't modify file ["+file.getPath()+"]"
			    +e.getMessage());
		}
		finally {
            try {
                if (lock != null) lock.release();
                if (newFile != null) newFile.close();
            }
            catch (IOException e) {
                
            }
		}
			
	}

    /**
     * Writes only non-default values: charset and fdl file when set, the header type when its
     * index is not 0, and boolean switches only when true. With everything at default, only the
     * separator lines appear.
     */
    private static void writeEtcInfo(RandomAccessFile file) throws IOException {
        filewriteln(file, "");
        filewriteln(file, "##########################");
        filewriteln(file, "");
        if (DEFAULT_CHARSET != null) filewriteln(file, "defaultCharset="+DEFAULT_CHARSET);
        if (FDL_FILE != null) filewriteln(file, "fdl.file="+FDL_FILE);
        if (EXTENDED_HEADER) filewriteln(file, "extendedHeader="+EXTENDED_HEADER);
        if (HEADER_TYPE != 0) filewriteln(file, "headerType="+ WebtHeader.getHeaderTypeString(HEADER_TYPE));
        if (ENABLE_FAST_BACKUP) filewriteln(file, "enableFastBackup="+ENABLE_FAST_BACKUP);
        if (SOCKET_KEEP_ALIVE) filewriteln(file, "enableJavaSocketKeepAlive="+SOCKET_KEEP_ALIVE);
        if (USE_ROLLING_DOWN) filewriteln(file, "useRollingDown="+USE_ROLLING_DOWN);
        
        filewriteln(file, "");

    }

	/**
	 * write connection pool group information
	 * @param file
	 * @throws IOException 
	 */
	private static void writePoolGroup(RandomAccessFile file) throws IOException {
        // Writes each live group's keys and sorts names into shared (index 0) and clustered (index
        // 1). connectionPool.groups then lists every shared name before any clustered one, so that
        // on reload createClusteredGroup finds its shared targets already built.
        filewriteln(file, "##########################");
        filewriteln(file, "# Connection Pool Group");
        filewriteln(file, "");
        Vector[] groupsNames = new Vector[2];
		
		
        groupsNames[0] = new Vector();
        groupsNames[1] = new Vector();
        
		Hashtable groupList = WebtConnectionPool.getGroupList();
		Enumeration e = groupList.keys();
		
		while (e.hasMoreElements()) {
			String groupName = (String)e.nextElement();
			WebtConnectionGroup group = WebtConnectionPool.getGroup(groupName);
			writeConnectionGroup(file, group, groupsNames);
			filewriteln(file, "");
		}
        
        filewriteln(file, "");
        StringBuffer type1 = new StringBuffer("connectionPool.groups=");
        // Joins both vectors with commas and no trailing comma: shared [A, B] and clustered [C]
        // give "A,B,C", shared [A] alone gives "A", and clustered [C] alone gives "C".
        for (int i = 0; i<groupsNames.length ; i++ ) {
            for (int j = 0; j < groupsNames[i].size() ; j++ ) {
                type1.append((String)groupsNames[i].get(j));
                if (i == 0 && j==groupsNames[0].size()-1 && groupsNames[1].size() == 0) {
                    
                }
                else if (i == 1 && j==groupsNames[1].size()-1) {
                    
                }
                else
                type1.append(",");
            }
        }
        // With no groups, the list key is omitted and pooling is written as disabled.
        if (groupsNames[0].size() + groupsNames[1].size() > 0) {
            filewriteln(file, type1.toString());
            filewriteln(file, "enableConnectionPool=true");
        }
        else {
            filewriteln(file, "enableConnectionPool=false");
        }
 	}

	/**
	 * Dispatches on the runtime class: anything that is not a ClusteredWebtConnectionGroup is
	 * treated as shared and cast to SharedConnectionGroup.
	 */
	private static void writeConnectionGroup(RandomAccessFile file, WebtConnectionGroup group, Vector[] groupsNames) throws IOException {
		if (group instanceof ClusteredWebtConnectionGroup) {
		    writeClusterGroup(file, group, groupsNames);
		}
		else {
			writeSharedGroup(file, group, groupsNames);
		}
	}
	
	/**
	 * Reads most values back from the group's data source Reference by address index and the pool
	 * sizes from the group itself, writing them under the same keys createConnectionGroup reads.
	 */
	private static void writeSharedGroup(RandomAccessFile file, WebtConnectionGroup group ,Vector[] groupNames) throws IOException {
		String groupName = group.getName();
		SharedConnectionGroup sgroup = (SharedConnectionGroup) group;
		Reference ref = sgroup.getDataSourceReference();
////////////////////////////////////////////////////////////////
		filewriteln(file, "connectionPool."+groupName+".type=shared");
		filewriteln(file, "connectionPool."+groupName+".hostAddr="+ref.get(1).getContent());
		filewriteln(file, "connectionPool."+groupName+".hostPort="+ref.get(2).getContent());
		// The backup port is written only when a backup address is stored.
		if (ref.get(3).getContent() != null) {
			filewriteln(file, "connectionPool."+groupName+".hostBackupAddr="+ref.get(3).getContent());
			filewriteln(file, "connectionPool."+groupName+".hostBackupPort="+ref.get(4).getContent());
		}
////////////////////////////////////////////////////////////////
		filewriteln(file, "connectionPool."+groupName+".encryption="+ref.get(18).getContent());
        filewriteln(file, "connectionPool."+groupName+".check="+ref.get(19).getContent()); 
		
		String USERNAME = (String)ref.get(5).getContent();
		if (USERNAME != null) filewriteln(file, "connectionPool."+groupName+".userName="+USERNAME);
		String USERPASSWD = (String)ref.get(6).getContent();
		if (USERPASSWD != null) filewriteln(file, "connectionPool."+groupName+".userPasswd="+USERPASSWD);
		String DOMAINNAME = (String)ref.get(7).getContent();
		if (DOMAINNAME != null) filewriteln(file, "connectionPool."+groupName+".domainName="+DOMAINNAME);
		String DOMAINPASSWD = (String)ref.get(8).getContent();
		if (DOMAINPASSWD != null) filewriteln(file, "connectionPool."+groupName+".domainPasswd="+DOMAINPASSWD);

        filewriteln(file, "connectionPool."+groupName+".fair.provision="+sgroup.getProvision());
		filewriteln(file, "connectionPool."+groupName+".initCapacity="+sgroup.getMin());
		filewriteln(file, "connectionPool."+groupName+".maxCapacity="+sgroup.getMax());
		filewriteln(file, "connectionPool."+groupName+".incrementRate="+sgroup.getRate());
        // Idle time is divided by 1000 and written only when above 1000, so 600000 becomes
        // maxIdleTime=600.
        if(sgroup.getIdleTime() > 1000)
            filewriteln(file, "connectionPool."+groupName+".maxIdleTime="+sgroup.getIdleTime()/1000);

		filewriteln(file, "connectionPool."+groupName+".tpTimeout="+ref.get(9).getContent());
        filewriteln(file, "connectionPool."+groupName+".txTimeout="+ref.get(10).getContent());
        filewriteln(file, "connectionPool."+groupName+".txBlockTimeout="+ref.get(11).getContent());
        
        filewriteln(file, "connectionPool."+groupName+".connectTimeout="+ref.get(16).getContent());

		// The stored header value is a numeric string; it is converted back to the header type
		// name that header.type expects.
		filewriteln(file, "connectionPool."+groupName+".header.type="+	
		        WebtHeader.getHeaderTypeString(Integer.parseInt((String)ref.get(17).getContent())));

		filewriteln(file, "connectionPool."+groupName+".enableEvent="+ref.get(12).getContent());
		String EVENTSVCTYPE = (String)ref.get(14).getContent();
		if(EVENTSVCTYPE!=null)
			filewriteln(file, "connectionPool."+groupName+".eventSvcType="+EVENTSVCTYPE);	
		String EVENTHANDLER = (String)ref.get(15).getContent();
		if(EVENTHANDLER!=null)
			filewriteln(file, "connectionPool."+groupName+".eventHandler="+EVENTHANDLER);	
	    
	    // Records the name for the connectionPool.groups line that writePoolGroup builds
	    // afterwards.
	    groupNames[0].add(group.getName());
	}

	/**
	 * Writes only the type and the comma-joined member list: members [A, B] give cluster=A,B.
	 */
	private static void writeClusterGroup(RandomAccessFile file, WebtConnectionGroup group, Vector[] groupNames) throws IOException {
		ClusteredWebtConnectionGroup cgroup = (ClusteredWebtConnectionGroup) group; 
		List groupList = cgroup.getClusterList();
		StringBuffer value = new StringBuffer();
		for (int i=0;i<groupList.size();i++)
		{
			value.append((String)groupList.get(i));
			if(i!=groupList.size()-1)
				value.append(",");
		}
		
		groupNames[1].add(group.getName());
		filewriteln(file, "connectionPool."+group.getName()+".type=clustered");
		filewriteln(file, "connectionPool."+group.getName()+".cluster="+value.toString());
		
	}

    /**
     * Writes the static monitor settings, that is, the values read by internalInit.
     */
    private static void writePoolMonitor(RandomAccessFile file) throws IOException {
        filewriteln(file, "##########################");
        filewriteln(file, "# pool monitoring "); 
        filewriteln(file, "");
        filewriteln(file, "monitoring.pool.failback="+ENABLE_FAILBACK);
        filewriteln(file, "monitoring.pool.checkAlive="+ENABLE_CHECKALIVE);
        filewriteln(file, "monitoring.pool.interval="+MONITOR_INTERVAL);
        filewriteln(file, "");
        filewriteln(file, "");
    }
		
    /**
     * Takes the values from the live default journal, so the file reflects changes made by
     * reconfigLogger; a header line stamps the creation time in the log date pattern.
     */
    private static void writeLoggerProperties(RandomAccessFile file) throws IOException {
        WebtJournal journal = (WebtJournal) WebtLogger.getDefaultLogger();
        
        String LOG_DIR = journal.getDir();
        // Backslashes are doubled so that Properties.load reads them back as single ones.
        if (LOG_DIR != null) LOG_DIR = addWinSeperator(LOG_DIR);
        String LOG_FILE = journal.getFileName();
        String LOG_LEVEL = journal.getLogLevelString();
        String LOG_DATE_FORMAT = journal.getLogDateFormat();
        int LOG_BUFSIZE = journal.getLogBufSize();
        int LOG_VALID_DAYS = journal.getLogValidDays();
        
        SimpleDateFormat dateformat = new SimpleDateFormat("[yyyy.MM.dd HH:mm:ss:SSS]");
        
        filewriteln(file, "##########################");
        filewriteln(file, "# webtadmin create "+dateformat.format(new Date()));
        filewriteln(file, "##########################");
        filewriteln(file, "");
        filewriteln(file, "");
        filewriteln(file, "##########################");
        filewriteln(file, "# Logger");
        filewriteln(file, "");
        if (LOG_DIR != null) filewriteln(file, "log.dir="+LOG_DIR);
        filewriteln(file, "log.file="+LOG_FILE);
        filewriteln(file, "log.level="+LOG_LEVEL);
        filewriteln(file, "log.file.date.format="+LOG_DATE_FORMAT);
        filewriteln(file, "log.bufsize="+LOG_BUFSIZE);
        filewriteln(file, "log.valid.days="+LOG_VALID_DAYS);
        filewriteln(file, "");
        filewriteln(file, "");
    }
		

    /**
     * Doubles each backslash: a directory with one backslash between two names gets two, and text
     * without backslashes is returned unchanged.
     */
    private static String addWinSeperator(String log_dir) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < log_dir.length(); i++ ) {
            result.append(log_dir.charAt(i));    
            if (log_dir.charAt(i) == '\\') result.append("\\");
        }
        return result.toString();
    }

    /**
	 * print new line to opened existing RandomAccessFile
	 * @param newFile
	 * @param string
	 * @throws IOException
	 */
	private static void filewriteln(RandomAccessFile newFile, String string) throws IOException {
	    // Always ends with "\n" regardless of LS, and encodes with the platform default charset.
	    String result = string + "\n";
	    newFile.write(result.getBytes());
	}		

	/**
	 * Copies the current file before it is rewritten; a missing file or an IOException becomes a
	 * WebtConfigException.
	 */
	private static void createBackupPropertiesFie() {

	    File file = getPropertiesFile(); 
        
	    if (file == null ) throw new WebtConfigException("can't file properties file");
        try {
            createBackupPropertiesFie(file);
        }
        catch (IOException e) {
            throw new WebtConfigException(e.getMessage());
        }
	}

	/**
	 * Looks for the file in three steps. First comes the path in the webt.properties system
	 * property, if that file exists. Then the classpath resource /webt.properties, and last that
	 * system-property value used as a classpath resource. A resource counts only when its URL path
	 * names an existing file, so a resource inside a jar yields null, and a failure reading the
	 * property is treated as unset.
	 */
	private static File getPropertiesFile() {
	    String initPath;
        try {
            initPath = System.getProperty("webt.properties");
        }
        catch (Throwable t) {
            initPath = null;
        }
		File file = null;
        if (initPath != null) {
        	try {
        		file = new File(initPath);
        		if ( !file.exists() ) {
        			file = null;
                }
			} catch (Exception e) {
				file = null;
			}
        }
        if (file == null) {
	        URL url = WebtProperties.class.getResource("/webt.properties");
	        if (url == null && initPath != null) {
	            url = WebtProperties.class.getResource(initPath);
	        }
	        if(url != null){
	        	file = new File(url.getPath());
	        	if ( !file.exists() ) {
	        		file = null;
	        	}	
	        }
        }
               
		return file;
    }

	/**
	 * Writes the copy next to the original by appending a timestamp suffix of the form
	 * .yyyy.MM.dd.HH.mm.ss.SSS to the full path, and copies the bytes with a single channel
	 * transfer.
	 */
	private static void createBackupPropertiesFie(File file) throws IOException {
	    SimpleDateFormat fileFormat = new SimpleDateFormat(".yyyy.MM.dd.HH.mm.ss.SSS");
	    String backupfileName = fileFormat.format(new Date());
	
	    FileInputStream fis = new FileInputStream(file);
	    FileOutputStream fos = new FileOutputStream(file.getPath()+backupfileName);
	    FileChannel in = null;
	    FileChannel out = null;
	    
	    try {
	        in = fis.getChannel();
	        out = fos.getChannel();
	    
	        in.transferTo(0, in.size(), out);
	    }
	    finally {
	        in.close();
	        out.close();
	    }
	}
	
	/**
	 * Reconfigure Logger with new properties
	 * @param props Properties to be applied
	 */
	public static void reconfigLogger(Properties props) {
        // Reads the logging keys with the same defaults and positivity rules as internalInit and
        // applies them to the live default journal, which must be a WebtJournal.
        String LOG_DIR  = getStringWithDefault(props, "log.dir", null);
        String LOG_FILE = getStringWithDefault(props, "log.file", DEFAULT_LOGFILE_NAME);
        String LOG_LEVEL = getStringWithDefault(props, "log.level", DEFAULT_LOG_LEVEL);
        String LOG_DATE_FORMAT = getStringWithDefault(props, "log.file.date.format", DEFAULT_DATE_FORMAT);
        int LOG_BUFSIZE = getPositiveIntegerWithDefault(props, "log.bufsize", DEFAULT_LOG_BUFFER_SIZE);
        int LOG_VALID_DAYS = getPositiveIntegerWithDefault(props, "log.valid.days", DEFAULT_VALID_DAY);

        WebtJournal logger = (WebtJournal)WebtLogger.getDefaultLogger();
        logger.changeConfig(LOG_DIR, LOG_FILE, LOG_BUFSIZE, LOG_VALID_DAYS, 
                LOG_DATE_FORMAT, WebtLogger.getLogLevel(LOG_LEVEL));
	}
	
	/**
	 * Applies the same logging settings to the default journal, then to the logger of every JTC
	 * domain name and cluster name that is a WebtJournal; other loggers are left unchanged.
	 */
	public static void reconfigLoggerJTC(Properties props) {
		
        String LOG_DIR  = getStringWithDefault(props, "log.dir", null);
        String LOG_FILE = getStringWithDefault(props, "log.file", DEFAULT_LOGFILE_NAME);
        String LOG_LEVEL = getStringWithDefault(props, "log.level", DEFAULT_LOG_LEVEL);
        String LOG_DATE_FORMAT = getStringWithDefault(props, "log.file.date.format", DEFAULT_DATE_FORMAT);
        int LOG_BUFSIZE = getPositiveIntegerWithDefault(props, "log.bufsize", DEFAULT_LOG_BUFFER_SIZE);
        int LOG_VALID_DAYS = getPositiveIntegerWithDefault(props, "log.valid.days", DEFAULT_VALID_DAY);
        
        WebtJournal logger = (WebtJournal)WebtLogger.getDefaultLogger();
        logger.changeConfig(LOG_DIR, LOG_FILE, LOG_BUFSIZE, LOG_VALID_DAYS, 
                LOG_DATE_FORMAT, WebtLogger.getLogLevel(LOG_LEVEL));
        
        String[] domains = TuxedoManager.getManager().getDomainNames();
        
        for (int i = 0; i < domains.length; i++) {
        	Journal dlogger = WebtLogger.getLogger(domains[i]);
        	if (dlogger instanceof WebtJournal) {
                ((WebtJournal) dlogger).changeConfig(LOG_DIR, LOG_FILE, LOG_BUFSIZE,
                	LOG_VALID_DAYS, LOG_DATE_FORMAT, WebtLogger.getLogLevel(LOG_LEVEL));
        	}
        }
        
        domains = TuxedoManager.getManager().getClusterDomainNames();
        for(int i=0; i<domains.length; i++) {
        	Journal dlogger = WebtLogger.getLogger(domains[i]);
        	if (dlogger instanceof WebtJournal) {
                ((WebtJournal) dlogger).changeConfig(LOG_DIR, LOG_FILE, LOG_BUFSIZE,
                	LOG_VALID_DAYS, LOG_DATE_FORMAT, WebtLogger.getLogLevel(LOG_LEVEL));
        	}
        }

        logger.log("logger changed");
        logger.log(LS+logger);
	}

    /**
     * The admin variants ending in _w apply a change and then rewrite the file from the live
     * state.
     */
    public static void reconfigLogger_w(Properties props) {
        reconfigLogger(props);
        createNewPropertiesFile();
    }

    /**
     * Stops the monitor and waits for connections, creates the group named by the groupName key of
     * the supplied Properties, and rewrites the file; the finally block restarts the monitor on
     * every path.
     */
    public static void addGroup_w(Properties props, long timeout) {
        
        try {
            checkCanStartReconfig(timeout, true);
            addGroup(props);
            createNewPropertiesFile();
        }
        finally {
            endReconfig(true);
        }
    }
	
	/**
	 * Group settings come from the supplied Properties, not the file; a WebtConfigException from
	 * createGroup propagates before the file is written.
	 */
	private static void addGroup(Properties props) {
	    String groupName = props.getProperty("groupName");
	    createGroup(props, groupName);
        createNewPropertiesFile();
	}

    public static void reconfigPoolMonitor_w(Properties props) {
        stopMonitor();
        startMonitor(props);
        createNewPropertiesFile();
    }

    /**
     * Same sequence as removeGroup(String[], long), but the file is also rewritten after removal.
     */
    public static void removeGroup_w(Properties props, long timeout, String[] groupList) 
    {        
        try {
            checkCanStartReconfig(timeout, true);
            removeGroup_w(props, groupList);
        }
        finally {
            endReconfig(true);
        }
    }

    public static void removeGroup_w(Properties props, String[] groupList) 
    {

        // Every name must be a live group; the first unknown name throws before anything is
        // removed.
        checkIsInGroup(groupList);
        removeGroup(groupList);
        createNewPropertiesFile();
    }
    
    /**
     * Names are checked before the monitor is stopped, so an unknown name fails without disturbing
     * the monitor.
     */
    public static void removeGroup(String[] groupList, long timeout) {
        checkIsInGroup(groupList);
        try {
            checkCanStartReconfig(timeout, true);
            removeGroup(groupList);
        }
        finally {
            endReconfig(true);
        }
    }

    private static void checkIsInGroup(String[] groupList) 
    {
        if (groupList == null) return;
        
        for (int i = 0; i < groupList.length ; i++) {
            if (WebtConnectionPool.getGroup(groupList[i]) == null) {

                throw new WebtConfigException("fail -'"+groupList[i]+"' can't find in groups.");
            }
        }
    }

    /**
     * Releases the wait taken by checkCanStartReconfig, then restarts the monitor from the shared
     * props table when asked to.
     */
    private static void endReconfig(boolean doStartMonitor) {
        WebtConnectionPool.endWait();
        if (doStartMonitor) startMonitor();
    }

    /**
     * Stops the monitor first, then asks the pool to wait up to timeout for in-use connections. A
     * false result means some remained and throws a WebtConfigException, which the callers'
     * finally blocks still follow with endReconfig.
     */
    private static void checkCanStartReconfig(long timeout, boolean doStopMonitor) {
        if(doStopMonitor) stopMonitor();
        if (!WebtConnectionPool.startWait(timeout)) {
            throw new WebtConfigException("can't control. used connection remain.");
        }
    }

    /**
     * Reads from the shared table of the last load.
     */
    public static String getProperty(String key, String defValue) {
        return props.getProperty(key, defValue);
    }

	private static void configureEjbsService(TuxedoLocalDomain local, String value) {
        configureEjbsService(props, local, value, false);
	}
	/**
	 * Each name needs both tux.ejbs.<name>.export and tux.ejbs.<name>.method, and a missing one
	 * throws and ends the loop. A StartingException from setting the input arguments is only
	 * printed, and the service is still added.
	 */
	private static void configureEjbsService(Properties props, TuxedoLocalDomain local, String value, boolean isNew) {
		StringTokenizer tokens = new StringTokenizer(value, ",");

		while (tokens.hasMoreTokens()) {
		    String serviceName = tokens.nextToken().trim();
			String exportName = getStringValue(props, "tux.ejbs."+serviceName+".export");
			String methodName = getStringValue(props, "tux.ejbs."+serviceName+".method");
			
			EJBServiceDescriptor service = new EJBServiceDescriptor("inbound_tux", serviceName);
			service.setEJBExportName(exportName);
			service.setMethodName(methodName);
			try {
				service.setInputArgs("tux");
			} catch (StartingException e) {
				e.printStackTrace();
			}
                    local.addService(service, isNew);
		}
	}
    
	/**
	 * Reloads the file and reconfigures one JTC area by target, compared ignoring case: "log",
	 * "ejb" or "service"; any other target throws.
	 */
	public static void reconfigJTC(String target) {
        Properties props= null;
        try {
            props = loadProperties();
        }
        catch (Exception e) {
            throw new WebtConfigException("fail load properties file ["+e.toString()+"]");
        }
		if(target.equalsIgnoreCase("log")) {
			reconfigLoggerJTC(props);
		}
		else if(target.equalsIgnoreCase("ejb")) {
			reconfigJTCEjb(props);
		}
		else if(target.equalsIgnoreCase("service")) {
			reconfigJTCService(props);
		}
		else {
			throw new WebtConfigException("invalid argument "+target);
		}
	}
	
    /**
     * Registers services again for every remote domain and cluster with isNew set, placing the
     * registrations between initNewServiceInfo and changeNewServiceInfo. tux.remote.name.list is
     * required here too, and the default remote is reset afterwards, to null when the key is
     * absent.
     */
    private static void reconfigJTCService(Properties props) {
        String remoteNames = getStringValue(props, "tux.remote.name.list");
        remoteNames = remoteNames.trim();
        
        StringTokenizer tokenizer = new StringTokenizer(remoteNames, ",");

        TuxedoManager.getManager().initNewServiceInfo();
        while (tokenizer.hasMoreTokens()) {
            String domainName = tokenizer.nextToken().trim();
            addServiceName(props, domainName, TuxedoManager.getManager(), true, true);
        }
		
        String clusterNames = getStringWithDefault(props, "tux.cluster.name.list", null);
        
        if (clusterNames != null)
		{
        	String [] namelist = clusterNames.split(",");
        	for(int i=0;i<namelist.length;i++)
        		addServiceName(props, namelist[i].trim(), TuxedoManager.getManager(), false, true);
		}
        TuxedoManager.getManager().changeNewServiceInfo();

        String defaultDomain = getStringWithDefault(props, "tux.default.remote", null);
        TuxedoManager.getManager().setDefaultRemote(defaultDomain);
		
        if (logger.isLoggable(WebtLogger.INFO)) {
        	logger.log("change service configure");
        	logger.log(TuxedoManager.getManager().servicestoString());        	
        }
    }

    /**
     * For each existing local domain, brackets the bean and EJB registration with that domain's
     * init and change calls and uses isNew=true. The same global service lists apply to every
     * local, and local domains themselves are neither added nor removed.
     */
    private static void reconfigJTCEjb(Properties props) {

        Map<String, TuxedoLocalDomain> locals = TuxedoManager.getManager().getLocalList();
        String beans = getStringWithDefault(props, "tux.beans.service.list", null);
        String ejbs = getStringWithDefault(props, "tux.ejbs.service.list", null);

		Iterator<String> iter = locals.keySet().iterator();
		
		while (iter.hasNext()) {
			String localName = iter.next();
			TuxedoManager.getManager().getLocalDomain(localName).initNewJeusServiceInfo();
        if (beans != null) configureBeansService(props, TuxedoManager.getManager().getLocalDomain(localName), beans.trim(), true);
        if (ejbs != null) configureEjbsService(props, TuxedoManager.getManager().getLocalDomain(localName), ejbs.trim(), true);
			TuxedoManager.getManager().getLocalDomain(localName).changeNewJeusServiceInfo();
          
            if (logger.isLoggable(WebtLogger.INFO)) {
				logger.log("change ejb,bean configure");
				logger.log(TuxedoManager.getManager().getLocalDomain(localName).getServices().toString());
            }
            
		}
	}


    /**
     * Packet logging levels returned by getLoggingType.
     */
    public final static int PACKET_LOGGING_NONE = 0;
    public final static int PACKET_LOGGING_HEX  = 1;
    public final static int PACKET_LOGGING_STRING  = 2;
    
    
    /**
     * Case-insensitive: "HEX" gives 1, "String" gives 2, and any other text, including "none",
     * gives 0.
     */
    private static int getLoggingType(String loggingType) {
    	int logging;
        if (loggingType.equalsIgnoreCase("hex")) logging = PACKET_LOGGING_HEX;
        else if (loggingType.equalsIgnoreCase("string")) logging = PACKET_LOGGING_STRING;
        else logging = PACKET_LOGGING_NONE;
    	return logging;
    }
	
}
