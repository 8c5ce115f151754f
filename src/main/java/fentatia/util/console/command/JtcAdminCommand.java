/*
 * Implements a console command that shows or reconfigures connection-group MBeans over JMX on one
 * server or on all servers. run parses four options, picks the target servers and skips any that
 * are not up. For every MBean whose object name contains "JTCConnectionGroup" it builds a typed
 * proxy. The private helpers read that proxy and add TabularData tables to one shared list, and
 * the list order is the output order. With -f only reconfiguration results are produced; otherwise
 * general, log, local, EJB and remote-domain tables are gathered according to -d and -l. Any
 * exception outside reconfig aborts the whole command.
 */
package fentatia.util.console.command;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

import jeus.management.JMXUtility;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

import tmax.jtc.external.JtcAdminMBean;
import tmax.jtc.external.JtcRemoteInfo;

public class JtcAdminCommand extends WebTCommonCommand {

	@Override
	public String[] getAliases() {
		return new String[0];
	}

	@Override
	public String getName() {
		return "jtcadmin";
	}

	@Override
	public String getSimpleDescription() {
		return "view JtcAdmin";
	}

	/**
	 * Declares four optional switches, each taking one argument: -d filters remote domains by
	 * name, -l selects one local domain and suppresses remote tables, -s limits the run to one
	 * server, and -f passes a mode to changeConfiguration instead of showing information.
	 */
	@Override
	public org.apache.commons.cli.Options getOptions() {
		Options options = new Options();
		Option option = new Option("d", true, "Admin for domain");
		option.setArgName("domainName");
		option.setRequired(false);
		options.addOption(option);

		Option option2 = new Option("l", true, "Admin for local");
		option2.setArgName("localName");
		option2.setRequired(false);
		options.addOption(option2);

		Option option3 = new Option("s", true, "Server Name");
		option3.setArgName("Server Name");
		option3.setRequired(false);
		options.addOption(option3);

		Option option4 = new Option("f", true, "change configure file (log | ejb | service)");
		option4.setArgName("mode");
		option4.setRequired(false);
		options.addOption(option4);

		return options;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Result run(CommandLine cli, ConsoleContext context) throws CommandException {
		Result result = new Result();

		// A value is null when its option is absent; because each option requires an argument, a
		// true has* flag comes with a non-null value.
		String domainNameOpt = cli.getOptionValue("d");
		boolean isDomainNameOpt = cli.hasOption("d");
		boolean isLocalOpt = cli.hasOption("l");
		String localOpt = cli.getOptionValue("l");
		boolean isServerNameOpt = cli.hasOption("s");
		String serverNameOpt = cli.getOptionValue("s");
		boolean isChangeOpt = cli.hasOption("f");
		String changeOpt = cli.getOptionValue("f");

		// A "(*)" marker is cut from its first occurrence onward, so "srv1(*)" becomes "srv1"
		// before the name is used for status checks and JMX lookups.
		if (serverNameOpt != null && serverNameOpt.endsWith("(*)")) {
			serverNameOpt = serverNameOpt.substring(0,serverNameOpt.indexOf("(*)"));
		}
		JtcAdminMBean engineMBean; 
		try {
			List<TabularData> data = new ArrayList<TabularData>();
			List<String> serverNames = new LinkedList<String>();
			// An explicit -s name is not checked against the known servers; it goes to
			// checkServiceUp just like the names from getAllServerNames.
			if(isServerNameOpt){
				serverNames.add(serverNameOpt);
			}else{
				serverNames = getAllServerNames();
			}
			
			for(String serverName : serverNames){
				// A server that is down gets a message entry in the output and contributes no
				// tables.
				if(!checkServiceUp(serverName)){
					addNotServerRunningMessage(data, serverName);
					continue;
				}

				MBeanServerConnection connection = getMBeanServerConnection(serverName);
				List<ObjectName> mbeanList = JMXUtility.queryMBeanList(connection, serverName, null);

				for(ObjectName objectName : mbeanList){
					// Selection is a substring match on the full object name, so each matching
					// MBean on a server yields its own set of tables.
					if(!objectName.toString().contains("JTCConnectionGroup"))continue;

				// The proxy is created without notification support, and each getter called on it
				// is a JMX call to the server.
				engineMBean = MBeanServerInvocationHandler.newProxyInstance(connection, objectName, JtcAdminMBean.class, false);
				// Reconfiguration replaces all display output for this MBean: the continue skips
				// both the information tables and the remote-domain tables.
				if(isChangeOpt){
					data.add(reconfig(serverName, engineMBean, changeOpt));
					continue;
				}
				
				// General and log tables are built only when no -d filter is given; with -d the
				// output is limited to matching remote domains.
				if(!isDomainNameOpt){
					data.add(createDefaultInfo(serverName, engineMBean));
					data.add(createLogInfo(serverName, engineMBean));
					Map<?, ?> locals = engineMBean.getLocalDomainsList();
					if(!locals.isEmpty()){
						// Without -l every local domain gets a local table followed by its EJB
						// table, in the map's key order; with -l only an exactly matching key is
						// shown, and an unknown name produces nothing.
						if(localOpt == null){
							// The key set is cast unchecked, so a key that is not a String fails
							// with ClassCastException when it is assigned to localName.
							Iterator<String> it = (Iterator<String>)locals.keySet().iterator();
							while(it.hasNext()){
								String localName = it.next();
								data.add(createLocalInfo(serverName, localName, engineMBean));
								data.add(createEjbInfo(serverName, localName, engineMBean));
							}
						}else{
							if(locals.containsKey(localOpt)){
								data.add(createLocalInfo(serverName, localOpt, engineMBean));
								data.add(createEjbInfo(serverName, localOpt, engineMBean));
							}
						}
					}else{
						// With no local domains, two null entries are appended in place of the
						// local and EJB tables.
						data.add(null);
						data.add(null);
					}
				}
	
				// -l suppresses the remote-domain tables, so -d combined with -l adds nothing for
				// this MBean.
				if(isLocalOpt) continue;

				createRemoteInfo(data, serverName, engineMBean, isDomainNameOpt, domainNameOpt);
				}
				
				
			}
			// Data is set only after every server has been processed, so an exception anywhere
			// discards the tables gathered so far.
			result.setData(data);
		} catch (Exception e) {
			// Every failure, including checked JMX errors, is rethrown as CommandException with
			// the original message and cause.
			throw new CommandException(e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Builds a two-column table headed by the server name, with column titles hidden. Throwable
	 * from changeConfiguration is caught, so a failed reconfiguration becomes a row instead of
	 * aborting the command; that row has the mode in its key and the error message as its value.
	 */
	private TabularData reconfig(String serverName, JtcAdminMBean engineMBean
			, String changeOpt) {
		TabularData table = new TabularData();
		table.setDisplayNames(new String[]{"KEY", "VALUE"});
		table.setPrintColumn(false);
		table.setHeader(serverName);
		try {
			engineMBean.changeConfiguration(changeOpt);
			table.addRow(new Object[]{LangConstants.TMAX_success_to_reconfig+" ", changeOpt});
		}catch (Throwable t){
			table.addRow(new Object[]{LangConstants.TMAX_fail_to_reconfig+" " + changeOpt, t.getMessage()});
		}
		return table;
	}


	/**
	 * For every remote domain the MBean reports that passes the -d filter, appends a detail table
	 * and then a table of outbound call counts per service. The filter ignores case, so -d ABC
	 * matches abc. Unlike the other helpers, this method writes into data instead of returning a
	 * table.
	 */
	private void createRemoteInfo(List<TabularData> data, String serverName, JtcAdminMBean engineMBean
			, boolean isDomainNameOpt, String domainNameOpt) {
		ArrayList<?> domainList = engineMBean.getJtcRemoteInfo();
		for(int j = 0; j < domainList.size(); j++){
			// The list is raw, so each element is cast, and an element of another type throws
			// ClassCastException.
			JtcRemoteInfo jtcremote = (JtcRemoteInfo)domainList.get(j);
			String domainName = jtcremote.getDomainName();
			if(isDomainNameOpt && !domainNameOpt.equalsIgnoreCase(domainName)){
				continue;
			}
			TabularData table = createDefaultTable(LangConstants.TMAX_DOMAIN_INFORMATION, serverName, domainName);
			table.addRow(new Object[]{LangConstants.TMAX_remote_domainName+" :", domainName});
			table.addRow(new Object[]{LangConstants.TMAX_ip+" :", jtcremote.getIP()});
			table.addRow(new Object[]{LangConstants.TMAX_port+" :", jtcremote.getPort()});
			table.addRow(new Object[]{LangConstants.TMAX_status+" :", jtcremote.getStatus()});
			table.addRow(new Object[]{LangConstants.TMAX_interval+" :", jtcremote.getInterval()});
			table.addRow(new Object[]{LangConstants.TMAX_backup_domain+" :", jtcremote.getBackup()});
			table.addRow(new Object[]{LangConstants.TMAX_not_transaction+" :", jtcremote.getNotx()});
			table.addRow(new Object[]{LangConstants.TMAX_buffer_size+" :", jtcremote.getBufferSize()});
			table.addRow(new Object[]{LangConstants.TMAX_timeout+" :", jtcremote.getTimeout()});
			table.addRow(new Object[]{LangConstants.TMAX_tx_timeout+" :", jtcremote.getTxtimeout()});
			table.addRow(new Object[]{LangConstants.TMAX_read_timeout+" :", jtcremote.getReadtimeout()});
			table.addRow(new Object[]{LangConstants.TMAX_min_thread+" :", jtcremote.getThreadMin()});
			table.addRow(new Object[]{LangConstants.TMAX_max_thread+" :", jtcremote.getThreadMax()});
			table.addRow(new Object[]{LangConstants.TMAX_call_count + " (out) :", jtcremote.getCallCount()});
			table.addRow(new Object[]{LangConstants.TMAX_reply_count+" (out) :", jtcremote.getReplyCount()});
			table.addRow(new Object[]{LangConstants.TMAX_prepare_count + " (out) :", jtcremote.getPrepareCount()});
			table.addRow(new Object[]{LangConstants.TMAX_commit_count + " (out) :", jtcremote.getCommitCount()});
			table.addRow(new Object[]{LangConstants.TMAX_rollback_count+" (out) :", jtcremote.getRollbackCount()});
			table.addRow(new Object[]{LangConstants.TMAX_service_list+" :", jtcremote.getServiceList()});
			data.add(table);
			
			table = createDefaultTable(LangConstants.TMAX_SERVICE_CALL_COUNT  + "  (OUT)", serverName, domainName);
			table.setDisplayNames(new String[]{LangConstants.TMAX_SERVICE_NAME, LangConstants.TMAX_CALL_COUNT});
			table.setPrintColumn(true);
			// Names and counts are paired by index, so the count array must be at least as long as
			// the name array; names {A, B} with counts {3, 7} give rows A 3 and B 7.
			for(int k = 0; k < jtcremote.getCallSvcList().length; k++){
				table.addRow(new Object[]{jtcremote.getCallSvcList()[k], jtcremote.getCallSvcCountList()[k]});
			}
			data.add(table);
			
		}
	}

	/**
	 * Lists the call and fail counts per service for one local domain. The int[] stored for each
	 * service is read as [calls, fails], so {"SVC1": [5, 1]} gives the row SVC1, 5, 1, with both
	 * numbers turned into strings. An unknown or null domain, or a null or empty map, leaves the
	 * table with headers and no rows.
	 */
	private TabularData createEjbInfo(String serverName, String localDomainName, JtcAdminMBean engineMBean) {
		TabularData table = createDefaultTable(LangConstants.TMAX_EJB_CALL_LIST + " ", serverName, localDomainName);
		table.setDisplayNames(new String[]{LangConstants.TMAX_SERVICE_NAME, LangConstants.TMAX_CALL_COUNT, LangConstants.TMAX_FAIL_COUNT});
		table.setPrintColumn(true);
				
		if(localDomainName != null && engineMBean.getLocalDomainsList().containsKey(localDomainName)){
			ConcurrentHashMap<String, int[]> countMap = engineMBean.getCallCountMap(localDomainName);
			if(countMap !=null && !countMap.isEmpty()){
				Iterator<?> iter = countMap.keySet().iterator();
				while(iter.hasNext()){
					String svcname = (String)iter.next();
					int[] countResult = countMap.get(svcname);
					table.addRow(new Object[]{svcname, countResult[0]+"", countResult[1]+""});
				}
			}
		}
		return table;
	}

	/**
	 * Uses the two-argument createDefaultTable, so the table is titled for the server alone; the
	 * cluster list goes into its row exactly as returned.
	 */
	private TabularData createDefaultInfo(String serverName, JtcAdminMBean engineMBean) {
		TabularData table = createDefaultTable(LangConstants.TMAX_GENERAL_INFORMATION + " ", serverName);
		table.addRow(new Object[]{LangConstants.TMAX_default_character_set+" : ", engineMBean.getDefaultCharSet()});
		table.addRow(new Object[]{LangConstants.TMAX_default_table+" : ", engineMBean.getDefaultTable()});
		table.addRow(new Object[]{LangConstants.TMAX_default_table_file+" : ", engineMBean.getDefaultTableFile()});
		table.addRow(new Object[]{LangConstants.TMAX_default_table_file16+" : ", engineMBean.getDefaultTableFile16()});
		table.addRow(new Object[]{LangConstants.TMAX_cluster_domain_list+" :", engineMBean.getClusterInfoList()});
		return table;
	}

	private TabularData createLogInfo(String serverName, JtcAdminMBean engineMBean) {
		TabularData table = createDefaultTable(LangConstants.TMAX_LOGGING + " ", serverName);
		table.addRow(new Object[]{LangConstants.TMAX_log_directory+" :", engineMBean.getLogDir()});
		table.addRow(new Object[]{LangConstants.TMAX_log_file+" :", engineMBean.getLogFile()});
		table.addRow(new Object[]{LangConstants.TMAX_log_buffer_size+" :", engineMBean.getLogBufferSize()});
		table.addRow(new Object[]{LangConstants.TMAX_log_valid_days+" :", engineMBean.getLogValidDays()});
		table.addRow(new Object[]{LangConstants.TMAX_log_file_format+" :", engineMBean.getLogDateFormat()});
		table.addRow(new Object[]{LangConstants.TMAX_log_level+" :", engineMBean.getLogLevel()});
		return table;
	}

	/**
	 * The detail rows are added only when a fresh getLocalDomainsList call still contains the
	 * domain; otherwise the table carries only its title.
	 */
	private TabularData createLocalInfo(String serverName, String localDomainName, JtcAdminMBean engineMBean) {
		TabularData table = createDefaultTable(LangConstants.TMAX_LOCAL_INFORMATION + " ", serverName, localDomainName);
		
		if(localDomainName != null && engineMBean.getLocalDomainsList().containsKey(localDomainName)){
			table.addRow(new Object[]{LangConstants.TMAX_local_domain_name +" : ", localDomainName});
			table.addRow(new Object[]{LangConstants.TMAX_prepare_count+" (out) :", engineMBean.getPrepareCount(localDomainName)});
			table.addRow(new Object[]{LangConstants.TMAX_commit_count + " (out) :", engineMBean.getCommitCount(localDomainName)});
			table.addRow(new Object[]{LangConstants.TMAX_rollback_count + " (out) :", engineMBean.getRollbackCount(localDomainName)});
			table.addRow(new Object[]{LangConstants.TMAX_remote_domain_list + " :", engineMBean.getRemoteDomainList(localDomainName)});
		}
		
		return table;
	}

}
