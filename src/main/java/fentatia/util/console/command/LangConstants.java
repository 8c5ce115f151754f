/*
 * Holds the English text used for table titles, column headers and row keys in the console output.
 * Callers build a row key by appending their own separators, such as " :", " : " or " (out) :", so
 * the values themselves carry no punctuation.
 */
package fentatia.util.console.command;

public class LangConstants {
	/**
	 * Title of the per-remote-domain detail table, passed with the server and domain names to
	 * createDefaultTable.
	 */
	public final static String TMAX_DOMAIN_INFORMATION = "DOMAIN INFORMATION";
	/**
	 * This key and the ones after it, through the service list label, name the rows of that detail
	 * table in the same order, and each is followed by " :".
	 */
	public final static String TMAX_remote_domainName = "remote domainName";
	public final static String TMAX_ip = "ip";
	public final static String TMAX_port = "port";
	public final static String TMAX_status = "status";
	public final static String TMAX_interval = "interval";
	public final static String TMAX_backup_domain = "backup domain";
	public final static String TMAX_not_transaction = "not transaction";
	public final static String TMAX_buffer_size = "buffer size";
	public final static String TMAX_timeout = "timeout";
	public final static String TMAX_tx_timeout = "tx timeout";
	public final static String TMAX_read_timeout = "read timeout";
	public final static String TMAX_min_thread = "min thread";
	public final static String TMAX_max_thread = "max thread";
	/**
	 * The count labels from call count through rollback count get " (out) :" appended; prepare,
	 * commit and rollback are also reused in the local-domain table.
	 */
	public final static String TMAX_call_count = "call count";
	public final static String TMAX_reply_count = "reply count";
	public final static String TMAX_prepare_count = "prepare count";
	public final static String TMAX_commit_count = "commit count";
	public final static String TMAX_rollback_count = "rollback count";
	public final static String TMAX_service_list = "service list";
	/**
	 * Title of the per-service count table; the command appends two spaces and "(OUT)" to it.
	 */
	public final static String TMAX_SERVICE_CALL_COUNT = "SERVICE CALL COUNT";
	/**
	 * Used as the first and second column headers by both the per-service count table and the EJB
	 * call table.
	 */
	public final static String TMAX_SERVICE_NAME = "SERVICE NAME";
	public final static String TMAX_CALL_COUNT = "CALL COUNT";
	/**
	 * Success rows use this text plus a space as key and the mode as value; failure rows put the
	 * fail text, a space and the mode in the key and the error message in the value.
	 */
	public final static String TMAX_success_to_reconfig = "success to reconfig";
	public final static String TMAX_fail_to_reconfig = "fail to reconfig";
	/**
	 * Title of the EJB call table, with a trailing space added by the caller; TMAX_FAIL_COUNT
	 * heads its third column.
	 */
	public final static String TMAX_EJB_CALL_LIST = "EJB CALL LIST";
	public final static String TMAX_FAIL_COUNT = "FAIL COUNT";
	/**
	 * Key of the first row of the local-domain table, which TMAX_LOCAL_INFORMATION titles;
	 * TMAX_remote_domain_list labels its last row.
	 */
	public final static String TMAX_local_domain_name = "local domain name";
	/**
	 * With the log labels near TMAX_LOGGING, these fill the logging table, whose rows are
	 * directory, file, buffer size, valid days, date format and level.
	 */
	public final static String TMAX_log_directory = "log directory";
	public final static String TMAX_log_file = "log file";
	public final static String TMAX_remote_domain_list = "remote domain list";
	/**
	 * Last row of the general-information table, holding the cluster list exactly as the MBean
	 * returns it.
	 */
	public final static String TMAX_cluster_domain_list = "cluster domain list";
	public final static String TMAX_LOCAL_INFORMATION = "LOCAL INFORMATION";
	public final static String TMAX_CONDITION = "CONDITION";
	public final static String TMAX_current_thread = "current thread";
	public final static String TMAX_running_thread = "running thread";
	public final static String TMAX_request = "request";
	public final static String TMAX_reply = "reply";
	public final static String TMAX_prepare = "prepare";
	public final static String TMAX_commit = "commit";
	public final static String TMAX_rollback = "rollback";
	public final static String TMAX_EJB_LIST = "EJB LIST";
	public final static String TMAX_EXPORT_NAME = "EXPORT NAME";
	public final static String TMAX_METHOD_NAME = "METHOD NAME";
	/**
	 * Title of the general-information table, whose rows are the default character set, the three
	 * default-table keys at the end of this class, and the cluster domain list.
	 */
	public final static String TMAX_GENERAL_INFORMATION ="GENERAL INFORMATION";
	public final static String TMAX_fdl_file = "fdl file";
	public final static String TMAX_default_character_set = "default character set";
	public final static String TMAX_LOGGING = "LOGGING";
	public final static String TMAX_log_buffer_size = "log buffer size";
	/**
	 * Labels the value of getLogDateFormat in the logging table.
	 */
	public final static String TMAX_log_file_format = "log file format";
	public final static String TMAX_log_level = "log level";
	public final static String TMAX_log_valid_days = "log valid days";
	public final static String TMAX_LISTEN_PORT = "LISTEN PORT";
	public final static String TMAX_jtmax_listen_port = "jtmax listen port";
	public final static String TMAX_increment = "increment";
	public final static String TMAX_period = "period";
	public final static String TMAX_CONNECTION_POOL_SUMMARY = "CONNECTION POOL SUMMARY";
	public final static String TMAX_NAME = "NAME";
	public final static String TMAX_ADDRESS = "ADDRESS";
	public final static String TMAX_CONNECTION = "CONNECTION";
	public final static String TMAX_CONNECTION_LIST = "CONNECTION LIST";
	public final static String TMAX_ID = "ID";
	public final static String TMAX_IP = "IP";
	public final static String TMAX_PORT = "PORT";
	public final static String TMAX_POOL = "POOL";
	public final static String TMAX_REQ = "REQ";
	public final static String TMAX_REP = "REP";
	public final static String TMAX_PRE = "PRE";
	public final static String TMAX_COM = "COM";
	public final static String TMAX_ROL = "ROL";
	public final static String TMAX_STATE = "state";
	public final static String TMAX_STATE_TIME = "state time(s)";
	public final static String TMAX_TID = "tid";
	public final static String TMAX_SVCNAME = "svc";
	public final static String TMAX_MSGTYPE = "msg";
	public final static String TMAX_SHARED_CONNECTION_POOL = "SHARED CONNECTION POOL";
	public final static String TMAX_host_address = "host address";
	public final static String TMAX_backup_address = "backup address";
	public final static String TMAX_user_name = "user name";
	public final static String TMAX_user_password = "user password";
	public final static String TMAX_domain_name = "domain name";
	public final static String TMAX_domain_password = "domain password";
	public final static String TMAX_init_capacity = "init capacity";
	public final static String TMAX_max_capacity = "max capacity";
	public final static String TMAX_increment_rate = "increment rate";
	public final static String TMAX_max_idle_time = "max idle time";
	public final static String TMAX_connect_timeout = "connect timeout";
	public final static String TMAX_tp_timeout = "tp timeout";
	public final static String TMAX_tx_block_timeout = "tx block timeout";
	public final static String TMAX_headertype = "headertype";
	public final static String TMAX_size = "size";
	public final static String TMAX_waiting = "waiting";
	public final static String TMAX_support_xa = "support xa";
	public final static String TMAX_encyption = "encyption";
	public final static String TMAX_check = "check";
	public final static String TMAX_provision = "provision";
	public final static String TMAX_autoclose = "autoclose";
	public final static String TMAX_enable_event = "enable event";
	public final static String TMAX_event_flag = "event flag";
	public final static String TMAX_event_type = "event type";
	public final static String TMAX_event_Handler = "event Handler";
	public final static String TMAX_CLUSTERD_CONNECTION_POOL = "CLUSTERD CONNECTION POOL";
	public final static String TMAX_CONNECTION_POOL_LIST = "CONNECTION POOL LIST";
	public final static String TMAX_FDL = "FDL";
	public final static String TMAX_MONITORING = "MONITORING";
	public final static String TMAX_failback = "failback";
	public final static String TMAX_checkalive = "checkalive";

	/**
	 * Row keys for the default table and its two table-file settings in the general-information
	 * table, each followed by " : ".
	 */
	public final static String TMAX_default_table = "default table";
	public final static String TMAX_default_table_file = "default table file";
	public final static String TMAX_default_table_file16 = "default table file 16";

}
