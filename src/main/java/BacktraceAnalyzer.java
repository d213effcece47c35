/**This class attempts to automatically identify the purpose of
 * an IHS thread given its backtrace.
 */

public class BacktraceAnalyzer {
    /**
     * Raw backtrace text, made of frame names joined by '<'. Every test in getDescription checks
     * it in one of three ways: a case-sensitive substring search, a prefix test (indexOf == 0), or
     * a whole-string equals.
     */
    private String backtrace;
    /**
     * Whether the thread crashed. Some branches match only when this is true. Others use it only
     * to choose between a crash wording and a running-thread wording for the same frames.
     */
    private boolean isCrashed;
    /**
     * Process the thread belongs to, which may be null (main passes null). Each use is guarded by
     * a null check, so with null those branches simply fail and the chain moves to the next test.
     */
    private ServerProcess proc;

    /**
     * Stores the three values as given, with no validation. No analysis happens until
     * getDescription is called.
     */
    BacktraceAnalyzer(String backtrace, boolean isCrashed, ServerProcess proc) {
        this.backtrace = backtrace;
        this.isCrashed = isCrashed;
        this.proc = proc;
    }
    
    /**
     * Runs a single if/else-if chain of pattern tests and returns the text of the first one that
     * matches, or null when none does. Because the first match wins, branch order is itself the
     * rule set: narrow chains of several frames, or patterns combined with isCrashed, must sit
     * above broader tests that would also match. For example,
     * "apr_thread_cond_wait<ap_queue_pop<worker_thread<" is claimed by the idle-worker test long
     * before the generic "<worker_thread<" test near the end. A new pattern must therefore go
     * above any broader test it overlaps.
     */
    public String getDescription() {
        // A null backtrace counts as no match; without this guard every indexOf below would throw
        // NullPointerException.
        if (backtrace == null) {
            return null;
        }
        else if (isCrashed 
        && backtrace.indexOf("apr_unix_file_cleanup") != -1
        && backtrace.indexOf("piped_log_cleanup_for_exec") != -1
        && backtrace.indexOf("apr_proc_other_child_alert") != -1) {
            // All three frame names must appear, anywhere and in any order, and the thread must be
            // flagged as crashed; the same frames in a live thread fall through to later tests.
            return "IHS crash while restarting piped logger.  Possibly APAR PK75858, available in 6.0.2.35 or 6.1.0.23 and later.  N/A for v7 and later.";
        }
        else if (backtrace.indexOf("authClient_Apache2") != -1
            && backtrace.indexOf("lock") != -1) { 
            // The two substrings are tested independently, so "lock" matches any frame whose name
            // merely contains those letters, not one particular lock call.
            return "Third party module potentially hung if large number of threads are accumulating; contact module vendor.";
        }
        else if (backtrace.indexOf("gsk_src_lock") != -1
            && backtrace.indexOf("<gsk_secure_soc_close<ap_bclose<") != -1) {
            // The second pattern has '<' on both sides, so gsk_secure_soc_close must sit between
            // two other frames, with ap_bclose directly after it.
            return "IHS closing an SSL connection.  If this is IHS 1.3.28 and the server hangs or SSL connections accumulate, see APAR PK44754";
        }
        else if (backtrace.indexOf("<esiResponseGet<esiResponseGet") != -1
            || backtrace.indexOf("esiMonitorCreate") != -1) 
            {
            // This ESI branch comes before the cb_set_status branch below, so an ESI thread that
            // also has cb_set_status gets its crash text here. The second alternative needs no
            // crash flag, because the signal handler frame is part of the pattern itself.
            if (
                   (isCrashed && backtrace.indexOf("cb_set_status<") != -1) 
                || (backtrace.indexOf("sig_coredump<??<??<htresponseRead") != -1)
                ) {
                return "Crash in WebSphere plug-in while processing an ESI tag with mod_status loaded, see plug-in APAR PK64492";
            }
            else {
                // Any backtrace containing either ESI pattern returns in this branch, so none of
                // them reaches the later tests.
                return "WebSphere plug-in processing ESI tags";
            }
        }
        else if (backtrace.indexOf("cb_set_status<") != -1) {
            // Reached only when neither ESI pattern is present; for the same cb_set_status frame,
            // isCrashed alone decides between the crash text and the status-recording text.
            if (isCrashed) {
                return "Crash in WebSphere plug-in after 2 consecutive ServerIOTimeouts, see APAR PK51145";
            }
            else {
                return "WebSphere plug-in recording status via mod_status";
            }
        }
        else if (backtrace.indexOf("listAddToTail<listEnqueue<websphereParseSessionID") != -1) { 
            // Three frames must appear consecutively in exactly this order.
            return "Possible hang/loop in WebSphere plug-in (ZE APAR PK19649 in 6.0.2.7 fixed in PK16706 at 6.0.2.9 and higher";
        }
        else if (backtrace.indexOf("ct_pre_process_headers") != -1) {
            if (backtrace.indexOf("ct_monitor_lock") != -1) {
                // Each of the two request-hook functions is split on whether ct_monitor_lock also
                // appears. Both branches sit above the crashed "<ct_" catch-all further down, so a
                // crashed thread in either function gets one of these texts instead.
                return "ClearTrust blocked on its own lock in the post_read_request hook (possibly hung)";
            }
            else {
                return "Cleartrust in post_read_request hook";
            }
        }
        else if (backtrace.indexOf("ct_auth_check_user") != -1) {
            if (backtrace.indexOf("ct_monitor_lock") != -1) {
                return "ClearTrust blocked on its own lock while checking user access (possibly hung)";
            }
            else {
                return "ClearTrust checking user access";
            }
        }
        else if (backtrace.indexOf("my_asis_handler") != -1) {
            if (backtrace.indexOf("MutexLock") != -1) {
                // "MutexLock" is a plain substring, so any frame whose name contains it selects
                // the possibly-hung wording.
                return "Third-party module mod_guard handling a request, possibly hung or using high CPU. Contact module vendor";
            }
            else {
                return "Third-party module mod_guard handling a request"; 
            }
        }
        else if (backtrace.indexOf("dispatcher_handler") != -1) { 
            return "mod_jk handling a request, not a supported configuration for WebSphere customers";
        } 
        else if (backtrace.indexOf("<_dl_lookup_versioned_symbol<fixup<_dl_runtime_resolve<GSKLibraryManagerInfo::GSKLibraryManager") != -1) {
            // Only this exact call sequence, from symbol resolution up into the library manager
            // constructor, matches; no crash flag is checked.
            return "If this thread crashed, verify that customer is running IHS on supported operating system.  This type of crash has been seen before on an unsupported Linux/x86 platform.";
        }
        else if (backtrace.indexOf("sig_coredump<") != -1 
            && backtrace.indexOf("<S_Write__FP9SSLHandlePvi<SSLV3_Write__FP9SSLHandlePviUc<gsk_secure_soc_write<ssl_write<ap_write<") != -1) {
            // This branch and the next one require the handler frame "sig_coredump<" plus a
            // specific write or certificate frame. They do not test isCrashed, so the handler
            // frame alone marks the crash.
            return "This crash is fixed by PQ90262 for IHS 1.3.  Crash occurs after timeout on SSL connection.";
        }
        else if (backtrace.indexOf("sig_coredump<") != -1 
            && backtrace.indexOf("StorePeerCert") !=-1) {
            return "This crash is fixed in PQ85834 for IHS 2.0.47, or IHS 2.0.47.1, or IHS 1.3.28.1 (GSKit 7.0.1.16).";
        }
        else if (backtrace.indexOf("????????<????????<gsk_secure_soc_write<ssl_write<ap_write") == 0) {
            // Unlike most tests this one is anchored: indexOf == 0 means the backtrace must begin
            // with this text, question marks included, so the same sequence deeper in the stack
            // does not match. It returns the same text as the handler-plus-write case above.
            return "This crash is fixed by PQ90262 for IHS 1.3.  Crash occurs after timeout on SSL connection.";
        }
        else if (isCrashed && backtrace.indexOf("S_Read__FP9SSLHandlePvi<") !=-1 && backtrace.indexOf("core_input_filter") != -1) {
            // Needs the crash flag and both substrings; a live thread reading SSL inside
            // core_input_filter continues down the chain.
            return "This type of crash is caused by an IHS problem fixed in PK13230 (2.0.42.x and 2.0.47.x releases) and 6.0.2.3 (6.0.x release).  Confirmation: Check if IHS is terminating or restarting at the time.  If so, this is a match.";
        } 
        else if (backtrace.indexOf("read<sidPut<") !=-1) {
            return "mod_ibm_ssl storing an SSL Session ID in the Session ID Daemon (sidd). If this thread is hung, ensure the mod_ibm_ssl module being loaded is from the same level of IHS as the sidd binary.  See 'SSLCachePath ...' and 'LoadModule ibm_ssl_module ...')";
        }
        else if (backtrace.indexOf("showPartnerCert") != -1
        && isCrashed) { 
            // This branch and the next one need the crash flag; a live thread logging certificate
            // details falls through toward the generic request-handler tests below.
            return "WebSphere plug-in crash while logging client certificate details, see APAR PK59158";
        }
        else if (backtrace.indexOf("savePartnerCert") != -1
        && isCrashed) { 
            return "WebSphere plug-in crash while logging client certificate details, see APAR PK79741";
        } 
        else if (backtrace.indexOf("readLine<htresponseRead<websphereExecute") !=-1) { 
            // The tests down to the "as_handler<" branch each name a particular call chain. Many
            // such chains also contain as_handler<, so they must stay above that broad test or
            // they would all get its generic text.
            return "WebSphere plug-in reading response from app server";
        }
        else if (backtrace.indexOf("rgets<readLine<htrequestWrite<websphereExecute<") !=-1) {
            return "WebSphere plug-in waiting for 100-Continue response";
        }
        else if ((backtrace.indexOf("gsk_secure_soc_read<getdata") !=-1) 
        && (backtrace.indexOf("<as_handler<") != -1) ){ 
            // Both the SSL read chain and "<as_handler<" are required; the SSL read alone is left
            // for the server-side SSL read test much further down.
            return "WebSphere plug-in reading response from app server over SSL";
        }
        else if (backtrace.indexOf("<gsk_secure_soc_init<openStream<websphereGetStream<") !=-1) {
            return "WebSphere plug-in setting up SSL connection to app server";
        }
        else if (backtrace.indexOf("<write_with_errors<bflush_core<ap_bflush<ap_rflush<cb_write_body<writeResponseBody<") !=-1) {
            return "WebSphere plug-in using IHS API to write response from app server"; 
        }
        else if (backtrace.indexOf("<configParserParse<websphereUpdateConfig<websphereInit<as_init<") !=-1) {
            return "WebSphere plug-in reading its configuration file (plugin-cfg.xml)";
        }
        else if (backtrace.indexOf("<getResponseFromCache<esiResponseGet<esiHandleRequest<") !=-1) {
            return "WebSphere plug-in checking ESI cache";
        }
        else if (backtrace.indexOf("write<r_writen<putdata<rflushout<htrequestWrite") !=-1) {
            return "WebSphere plug-in writing request to app server; If problem symptom is high CPU on HP-UX or Solaris, see WebSphere plug-in APAR PK39645";
        } 
        else if (backtrace.indexOf("as_handler<") !=-1) {
            // Catch-all for any remaining backtrace containing "as_handler<". This also captures
            // threads that would otherwise match the SSL-read or worker-thread tests further down.
            return "WebSphere plug-in handling request on IHS thread";
        }
        else if (backtrace.indexOf("as_arm_init<") != -1) {
            return "WebSphere plug-in performing ARM initialization in an IHS child process";
        } 
        else if (backtrace.indexOf("as_child_init<") != -1) {
            return "WebSphere plug-in performing initialization in an IHS child process";
        } 
        else if ((backtrace.indexOf("as_translate<") != -1) 
        || (backtrace.indexOf("as_translate_name<") != -1)) {
            // Either translate frame name matches, as long as '<' follows it.
            return "WebSphere plug-in on IHS thread deciding if it handles this request";
        } 
        else if (backtrace.indexOf("<create_daemon<bd_pre_mpm<") != -1) {
            return "mod_backdoor daemon";
        }
        else if (backtrace.equals("DisableCriticalSections<pth_pthread.pthread_exit")) {
            // Whole-string equality, so only a backtrace made of exactly these two frames matches;
            // the substring tests in the next branch return the same text for longer stacks.
            return "Oblix WebGate thread";
        }
        else if ((backtrace.indexOf("<Run__15ObMessageThreadFv<") != -1) 
            || (backtrace.indexOf("<ValidateConnections__15ObWatcherThreadFv<") != -1)
            || (backtrace.indexOf("<Run__15ObWatcherThreadFv<") != -1)
            || (backtrace.indexOf("<Run__20ObUpdateConfigThreadFv<") != -1)
            || (backtrace.indexOf("ThreadFunc__8ObThreadFPv") != -1)) {
            return "Oblix WebGate thread";
        }
        else if ((backtrace.indexOf("<OBWebGate_Authent__FP11request_rec<ap_run_check_user_id<") != -1)
            ||   (backtrace.indexOf("<OBWebGate_Authent__FP11request_rec<run_method<") != -1)) {
            // Both alternatives need the authentication frame with a caller directly above it, so
            // a stack where it is the outermost frame does not match.
            return "Oblix WebGate performing check in IHS worker thread (possibly stuck)";
        }
        else if ((backtrace.indexOf("<AuthorizeUser<") != -1)
            ||   (backtrace.indexOf("<AuthenticateUser<") != -1)) {
            return "mod_cwsauth performing access check in IHS worker thread";
        }
        else if ((backtrace.indexOf("<dequeue_tsqueue<transmitter<") != -1) 
            ||   (backtrace.indexOf("<xuWaitFor<transmitter<") != -1)
            ||   (backtrace.indexOf("<miniHubMain<") != -1)
            ||   (backtrace.indexOf("<xpRecvCommand<receiver<") != -1)) {
                // Any of the four thread-entry chains selects this module; isCrashed only chooses
                // the wording.
                if (isCrashed) {
                    return "This is a thread created by third party module libxagentapache20.so which has crashed.  Consult the vendor for diagnosis.";
                }
                else {
                    return "a thread created by third party module libxagentapache20.so";
                }
        }
        else if ((backtrace.indexOf("sig_coredump") != -1 
            && backtrace.indexOf("realloc<gsk_realloc<") != -1) 
            ||    (backtrace.indexOf("abort<__1cH__CimplMex_terminate6F_v_<") != -1
            && backtrace.indexOf("<gsk_secure_soc_read<ssl_recv<") !=-1)) {
            // Two independent crash signatures joined by ||: the signal handler plus a realloc
            // through gsk_realloc, or an abort from the terminate handler under an SSL read.
            // Neither one checks isCrashed.
            return "crash in heap library as called by GSKit; problem fixed in PK13230 and 6.0.2.3 if it occurred at IHS shutdown";
        }
        else if (isCrashed  && backtrace.indexOf("dav_fixups") != -1) {
            // This branch and the next both require the crash flag and return the same text for
            // two different frames.
            return "AIX: Refer to http://publib.boulder.ibm.com/httpserv/ihsdiag/gather_crash_doc.html#moddavaix52 for a solution";
        }
        else if (isCrashed && backtrace.indexOf("set_proxy") != -1) {
            return "AIX: Refer to http://publib.boulder.ibm.com/httpserv/ihsdiag/gather_crash_doc.html#moddavaix52 for a solution";
        }
        else if (backtrace.indexOf("<ms_daemon_main<childmgr_start_daemon<childmgr_pre_mpm<ap_run_pre_mpm<") != -1) {
            return "mod_mpmstats daemon process";
        }
        else if (backtrace.indexOf("fcgi_pm_main<") != -1) {
            return "mod_fastcgi daemon process";
        }
        else if (backtrace.indexOf("status_handler<") != -1) {
            return "IHS handling mod_status request";
        }
        else if (backtrace.indexOf("<find_ct<") != -1) {
            return "IHS mod_mime trying to determine content type";
        }
        else if (backtrace.indexOf("<ap_update_vhost_from_headers<") != -1) {
            return "IHS determining VirtualHost information in early part of request processing";
        }
        else if (backtrace.indexOf("getline<read_request_line<ap_read_request<child_main<") != -1) {
            // The older request read is recognised through child_main, while the newer form two
            // branches down goes through ap_process_http_connection. Because both are substrings,
            // frames inside getline or read_request_line do not affect the match.
            return "IHS 1.3 reading first part of request from client (possibly a keepalive read)";
        } 
        else if (backtrace.indexOf("getline<get_mime_headers") != -1) {
            return "IHS 1.3 in middle of reading request from client";
        } 
        else if (backtrace.indexOf("<read_request_line<ap_read_request<ap_process_http_connection<") != -1) {
            return "IHS 2.0 or above reading request from client (possibly a keepalive read)";
        } 
        else if (backtrace.indexOf("apr_thread_cond_wait<ap_queue_pop<worker_thread") != -1) {
            // Idle worker and sleeping listener are told apart only by whether the condition wait
            // sits under ap_queue_pop or under ap_queue_info_wait_for_idler.
            return "idle IHS worker thread";
        }
        else if (backtrace.indexOf("apr_thread_cond_wait<ap_queue_info_wait_for_idler<listener_thread") != -1) {
            return "sleeping listener thread in IHS process where all worker threads are busy";
        }
        // if the thread that crashed is the parent process terminating, it could be an old issue with libbtunicode
        else if (backtrace.equals("sig_coredump<.<exit<clean_parent_exit<standalone_main<main")) {
            // Exact equality, including the single '.' frame, so any extra or missing frame makes
            // this fail.
            return "crash as IHS parent process exits; if SiteMinder is in the configuration, this is an old issue with the handling of libbtunicode.so; call CA/Netegrity support";
        }
        else if ((backtrace.equals("http_main.sig_coredump"))
            || (backtrace.equals("sig_coredump"))) {
            // Either exact string matches only a backtrace consisting of the handler frame alone.
            // Longer handler backtraces continue downward and, if nothing else claims them, reach
            // the generic sig_coredump branch near the end.
            return "If SiteMinder is in the configuration and this is AIX and the type of signal is Illegal Instruction, this may be an old issue with the handling of libbtunicode.so; check with CA/Netegrity support.";
        } 
        else if (backtrace.indexOf("sig_coredump<DequeueWaiter") != -1) {
            // Two routes lead to the same text: the handler directly above DequeueWaiter, or, for
            // a crashed thread, a backtrace that begins with DequeueWaiter.
            return "crash in SiteMinder; CA/Netegrity support needs to analyze further";
        }
        else if (isCrashed && (backtrace.indexOf("DequeueWaiter") == 0)) {
            return "crash in SiteMinder; CA/Netegrity support needs to analyze further";
        }
        else if (backtrace.indexOf("<SmInit<") != -1) {
            if (isCrashed) {
                // The same initialization frame produces a crash or a still-waiting text,
                // depending only on isCrashed.
                return "IHS called SiteMinder during initialization and a crash occurred; CA/Netegrity support needs to analyze further";
            }
            else {
                return "IHS called SiteMinder during initialization and SiteMinder hasn't yet returned";
            } 
        }
        else if (backtrace.indexOf("SmChildExit<ap_child_exit_modules<clean_child_exit<semop") != -1
            && backtrace.indexOf("<SmCheckAccess<") != -1) {
            // This combined exit-plus-access-check case must precede the general access-check
            // branch just below, which would otherwise claim the same backtrace through
            // "<SmCheckAccess<".
            return "SiteMinder was stuck while performing access check on IHS thread, then was interrupted during IHS termination, then SiteMinder exit code was called";
        } 
        else if ((backtrace.indexOf("<sm_access_checker<") != -1)
               ||(backtrace.indexOf("<SmCheckAccess<") != -1)) {
            if (backtrace.indexOf("semop<") != -1) {
                // The semop test runs before isCrashed is consulted, so a crashed thread blocked
                // in semop still gets the semop text.
                return "SiteMinder performing access check on IHS worker thread; the semop() call seen on this thread is a common place for SiteMinder to hang after prior crashes in SiteMinder code running in other child processes";
            } 
            else if (isCrashed) {
                return "crash in SiteMinder; CA/Netegrity support needs to analyze further";
            }
            else {
                // Default qualifier. It is replaced when any frame contains strcasecmp, giving for
                // example "...worker thread (if high CPU, probably stuck)".
                String qualifier = new String("potentially stuck");
                if (backtrace.indexOf("strcasecmp") != -1) {
                    qualifier = "if high CPU, probably stuck";
                }
                // Built as prefix + qualifier + ")", so the text always ends with the closing
                // parenthesis.
                return new StringBuffer("SiteMinder performing access check on IHS worker thread (")
                    .append(qualifier)
                    .append(")").toString();
            }
        }         
        else if (backtrace.indexOf("<SMFormsAuth_Handler<") != -1) {
            if (isCrashed) {
                return "crash in SiteMinder performing processing on IHS worker thread; CA/Netegrity support needs to analyze further";
            }
            else {
               return "SiteMinder performing processing on IHS worker thread (potentially stuck)";
            }
        }
        else if (backtrace.indexOf("ConnectionService<") != -1) {
            // The outer test finds the name anywhere; this inner test asks whether it is the very
            // first frame. Only a leading "ConnectionService<" gets the crash or high-CPU text,
            // while one deeper in the stack gets the plain thread text.
            if (backtrace.indexOf("ConnectionService<") == 0) {
                if (isCrashed) {
                   return "Crash in SiteMinder thread; CA/Netegrity support needs to analyze further";
                }
                else {
                    return "If problem symptom is high CPU on AIX, suspected cause is that this SiteMinder thread has referenced invalid storage and due to a problem with the SiteMinder signal mask the SiteMinder thread doesn't crash properly.  CA/Netegrity support needs to analyze further.  One customer resolved this problem by upgrading to SiteMinder 5 QMR 7 HotFix 7.";
                }
            }
            else {
                return "SiteMinder thread";
            }
        }
        else if (backtrace.indexOf("<__1cPCSmAdminManagerRManageAgentThread6Fpv_1_<_") !=-1) { 
            // This branch and the ones down to "<ConnectionService" all return the same text and
            // differ only in the frame spelling they look for.
            return "SiteMinder thread";
        }
        else if (backtrace.indexOf("<ManageAgentThread__15CSmAdminManagerFPv<") != -1) {
            return "SiteMinder thread";
        }
        else if (backtrace.indexOf("<CSmAdminManager::ManageAgentThread<") !=-1) { 
            return "SiteMinder thread";
        }
        else if (backtrace.indexOf("<WorkerThread") != -1) {
            return "SiteMinder thread";
        }
        else if (backtrace.indexOf("<ConnectionService") != -1) {
            // Reached only when "ConnectionService<" is absent, that is, when the name is the last
            // frame with no '<' after it; "a<ConnectionService" matches here but not in the
            // earlier branch.
            return "SiteMinder thread";
        }
        else if (backtrace.indexOf("<wpi_ihs20_access_check") != -1) {
            if (isCrashed) {
                // The same access-check frame gives a crash or a running text depending on
                // isCrashed.
                return "Crash in TAM plug-in performing access check running on IHS thread.  Tivoli support needs to analyze further.";
            }
            else {
                return "TAM plug-in performing access check running on IHS thread.";
            }
        }
        else if ((backtrace.indexOf("<ap_log_rerror") != -1) 
            || (backtrace.indexOf("<ap_log_error") != -1)
            || (backtrace.indexOf("<ap_log_cerror") != -1)) {
            // Any of the three error-log entry points matches, each preceded by '<' so that it
            // must be called from another frame.
            return "IHS writing error log message";
        }
        else if (backtrace.indexOf("<directory_walk<") != -1) { 
            return "IHS performing directory walk procedure to determine how to serve static file";
        }
        else if (backtrace.indexOf("ap_rvputs<ap_basic_http_header") != -1) { 
            return "IHS 1.3 writing response header";
        }
        else if (backtrace.indexOf("table_reindex<apr_table_overlay<ssl_set_env<") != -1) {
            return "mod_ibm_ssl setting environment variables; if a crash has occurred, apply fix for APAR PK02657";
        }
        else if (isCrashed && (backtrace.indexOf("ap_die<") != -1)) { 
            // Requires the crash flag; a live thread with ap_die< matches nothing here and
            // continues down.
            return "Crash with IHS + SiteMinder; IHS 2.0.42.2: install PQ85834; IHS 2.0.47: install 2.0.47.1; IHS 1.3: install PQ87084 or 1.3.28.1; if IHS 1.3 on AIX, also need SM 5QMR7 Hotfix 2";
        } 
        else if (backtrace.indexOf("<sso_handler<") != -1) {
            return "third-party security module running on IHS thread (potentially stuck)";
        }
        // idle thread on Solaris
        else if ((backtrace.indexOf("_signotifywait<thr_yield") != -1)
            || (backtrace.indexOf("private___lwp_cond_wait<_thread_start") != -1)
            || (backtrace.equals("_restorefsr"))
            || (backtrace.equals("_reap_wait<_reaper<_thread_start"))
            || (backtrace.equals("private___lwp_cond_wait<_lwp_start<thr_yield"))) {
            // Mixes substring and whole-string tests: the three equals alternatives match only
            // backtraces made of exactly those frames.
            return "Solaris pthreads library thread";
        }
        // idle thread on Linux
        else if ((backtrace.indexOf("__poll<__pthread_manager")) != -1) {
            return "Linux pthreads library thread";
        }
        // worker thread closing down the connection
        else if (backtrace.indexOf("lingering_close<") != -1) {
            return "IHS worker thread closing down connection";
        }
        // IHS 1.3 worker thread opening a static file
        else if (backtrace.indexOf("<ap_pfopen<default_handler<") != -1) {
            return "IHS 1.3 opening static file";
        }
        // worker thread in the middle of the request writing over an SSL connection
        else if ((backtrace.indexOf("<gsk_secure_soc_write<") != -1) 
        && (backtrace.indexOf("core_output_filter") != -1)) {
            // Both substrings are needed; an SSL write outside core_output_filter continues down
            // the chain.
            return "IHS worker thread writing response over SSL";
        }
        // child process main thread terminating the process
        else if (backtrace.indexOf("<signal_threads<child_main") != -1) {
            return "IHS child process main thread terminating that process";
        }
        // a listener thread waiting for a connection (with 2 or more listening sockets)
        else if (backtrace.indexOf("_poll<listener_thread<") != -1) {
            // The pattern has no leading '<', so any frame whose name ends in _poll directly above
            // listener_thread also matches.
            return "IHS listener thread waiting for connection (multiple listening sockets)";
        }
        // a listener thread waiting for a connection (with 1 listening socket)
        else if (backtrace.indexOf("<apr_accept<unixd_accept<listener_thread<") != -1) {
            return "IHS listener thread waiting for connection (single listening socket)";
        }
        // a listener thread acquiring the (SysV semaphore) accept lock before it can wait for a listening socket 
        else if (backtrace.indexOf("proc_mutex_sysv_acquire<apr_proc_mutex_lock<listener_thread<") != -1) {
            // The accept-lock waits are tested from the most specific (SysV, pthread and fcntl
            // acquire functions) down to the generic apr_proc_mutex_lock chain. That generic chain
            // would match all three if it came first.
            return "IHS listener thread waiting to get SysV semaphore before it can wait for connection (multiple listening sockets)";
        }
        else if (backtrace.indexOf("proc_mutex_proc_pthread_acquire<apr_proc_mutex_lock<listener_thread") != -1) {
            return "IHS listener thread waiting to get pthread accept mutex before it can wait for connection (multiple listening sockets)";
        }
        // a listener thread acquiring the (fcntl) accept lock before it can wait for a listening socket 
        else if (backtrace.indexOf("proc_mutex_fcntl_acquire<apr_proc_mutex_lock<listener_thread<") != -1) {
            return "IHS listener thread waiting to get fcntl lock before it can wait for connection (multiple listening sockets)";
        }
        // a listener thread acquiring the accept lock before it can wait for a listening socket 
        else if (backtrace.indexOf("<apr_proc_mutex_lock<listener_thread<") != -1) {
            return "IHS listener thread waiting to get unknown type of accept lock before it can wait for connection (multiple listening sockets)";
        }
        // a listener thread has exited because its process is terminating
        else if (backtrace.indexOf("apr_thread_exit<listener_thread<") != -1) {
            return "IHS listener thread which has exited (this child process is terminating)";
        }
        // a listener thread has crashed, probably due to an out of memory condition
        else if ((backtrace.indexOf("apr_pool_tag<listener_thread") != -1)
                && isCrashed) {
            // Needs both the pool-tag frame under listener_thread and the crash flag.
            return "IHS listener thread has crashed, probably due to out of memory condition";
        }
        // idle IHS 1.3 child process waiting for the accept mutex
        else if (backtrace.indexOf("<accept_mutex_on_fcntl<child_main<") != -1) {
            return "idle IHS 1.3 child process, waiting to get fcntl accept mutex";
        }
        else if (backtrace.indexOf("<accept_mutex_on_pthread<child_main<") != -1) {
            return "idle IHS 1.3 child process, waiting to get pthread accept mutex";
        }
        else if (backtrace.indexOf("accept_mutex_off_pthread<child_main<make_child<") != -1) {
            return "idle IHS 1.3 child process";
        }
        else if (backtrace.indexOf("select<child_main<") != -1) {
            // select< and accept< are searched without a leading '<', so frame names ending in
            // those words also count. Select is tested first, so a stack containing both gets the
            // holding-the-mutex text.
            return "IHS 1.3 child process waiting for connection and holding the accept mutex";
        }
        else if (backtrace.indexOf("accept<child_main<") != -1) {
            return "IHS 1.3 child process waiting for connection";
        }
        // main thread waiting for a read on the pod pipe from the parent
        else if (backtrace.indexOf("_read<child_main<make_child<") != -1) {
            // The next five branches return one text for five different read chains under the pod
            // check or child_main.
            return "IHS main thread waiting on shutdown signal from parent during steady state";
        }
        else if (backtrace.indexOf("read<ap_mpm_pod_check<child_main") != -1) {
            return "IHS main thread waiting on shutdown signal from parent during steady state";
        }
        else if (backtrace.indexOf("ap_mpm_pod_check<ap_mpm_pod_check<child_main") != -1) {
            return "IHS main thread waiting on shutdown signal from parent during steady state";
        }
        else if (backtrace.indexOf("__read_nocancel<ap_mpm_pod_check<") != -1) {
            return "IHS main thread waiting on shutdown signal from parent during steady state";
        }
        else if (backtrace.indexOf("<__DTOR_END__<ap_mpm_pod_check<child_main") != -1) {
            return "IHS main thread waiting on shutdown signal from parent during steady state";
        }
        // IHS 1.3 parent thread sleeping while its child processes do useful work
        else if (backtrace.indexOf("<wait_or_timeout<standalone_main") != -1) {
            return "IHS 1.3 parent process sleeping";
        }
        else if (backtrace.equals("child_main<make_child<")) {
            // Exact equality that includes the trailing '<', so the string must end with that
            // separator.
            return "IHS 1.3 child process, probably idle and waiting for connection";    
        }
        // IHS 2.0 or higher parent thread sleeping while its child processes do useful work 
        else if (backtrace.indexOf("<ap_wait_or_timeout<server_main_loop<") != -1) {
            return "IHS 2.0 or higher parent process sleeping";
        }
        // IHS main thread waiting for an exiting process to finish
        else if (backtrace.indexOf("apr_thread_join<join_workers<") != -1) {
            return "IHS main thread waiting for process to exit during shutdown of this process";
        }
        // idle mod_cgid daemon
        else if ((backtrace.indexOf("cgid_server<cgid_start") == 0)
            || (backtrace.indexOf("<accept<cgid_server<cgid_start<") != -1)) {
            // The first alternative is anchored to the start of the backtrace. The second allows
            // accept anywhere, as long as it sits directly above cgid_server and cgid_start.
            return "idle mod_cgid daemon";
        }  
        else if (backtrace.indexOf("cgid_server<cgid_init") == 0) {
            // Also anchored, so cgid_server<cgid_init deeper in the stack falls through to the
            // plain cgid_init branch below.
            return "idle mod_cgid daemon";
        }
        else if (backtrace.indexOf("ap_scan_script_header_err_brigade<cgid_handler") != -1) {
            return "IHS worker thread waiting for response header from a CGI";
        }
        else if ((backtrace.indexOf("SmChildExit<run_child_cleanups<") != -1)
        && (backtrace.indexOf("ap_os_create_privileged_process<cgid_server") != -1)) {
            // The combined cleanup-during-startup test must precede the next branch, which matches
            // the same process-creation frame with a more general text.
            return "SiteMinder code running during startup of a CGI process; provide this doc to SiteMinder support if CGIs are stalling at startup";
        }
        else if (backtrace.indexOf("ap_os_create_privileged_process<cgid_server") != -1) {
            return "CGI process being started by mod_cgid (potentially stalled)";
        }  
        else if (backtrace.indexOf("cgid_init") != -1) {
            // Matches cgid_init anywhere, which catches every remaining cgid_init backtrace not
            // claimed by the anchored test above.
            return "mod_cgid daemon";
        }   
        // an IHS thread which exits after child process initialization
        else if (backtrace.indexOf("apr_thread_exit<worker.start_threads") != -1) {
            return "IHS thread which exits after child process initialization";
        }
        // a thread starting worker threads while waiting for an exiting IHS process to finish
        else if (backtrace.indexOf("apr_sleep<worker.start_threads") != -1) {
            return "IHS thread which is starting worker threads but waiting for an exiting IHS process to finish";
        }
        // A worker thread which has exited because its process is terminating   
        else if (backtrace.indexOf("<apr_thread_exit<worker_thread<") != -1) {
            return "IHS worker thread which has exited (this child process is terminating)";
        }
        // a worker thread setting up an SSL connection between a client browser and the server
        else if (backtrace.indexOf("<gsk_secure_soc_init<ssl_pre_connection<") != -1) {
            // This branch and the next one return the same text for two call chains into
            // gsk_secure_soc_init.
            return "IHS worker thread setting up SSL connection with client";
        }
        // a worker thread setting up an SSL connection between a client browser and the server
        else if (backtrace.indexOf("<gsk_secure_soc_init<normal_pre_connection<ssl_pre") != -1) {
            return "IHS worker thread setting up SSL connection with client";
        }
        else if (backtrace.indexOf("read<apr_file_read<main") != -1) {
            return "rotatelogs main loop (idle)";
        }
        else if (backtrace.equals("read<main")) {
            // Whole-string equality: only the two-frame backtrace "read<main" matches, while
            // longer read-in-main stacks need the apr_file_read chain above.
            return "rotatelogs main loop (idle)";
        }
        else if (backtrace.indexOf("accept<siddLoop<") != -1) {
            return "sidd main loop (idle)";
        }
        else if (backtrace.indexOf("<gsk_secure_soc_read<ssl_recv<apr_socket_recv<") != -1) {
            return "IHS worker thread reading data on SSL connection";
        }
        else if (backtrace.indexOf("apr_table_set<setServerDN<normal_pre_connection<ssl_pre_connection") != -1) {
            return "This is a crash in mod_ibm_ssl.  For IHS 2.0, apply PK07831 or later.  For IHS 6.0, apply 6.0.2 or later";
        }
        else if (isCrashed && backtrace.indexOf("<ct_coca_set_session") != -1) {
            // Two specific frame names, then the "<ct_" catch-all. All three need the crash flag
            // and return the same text; the catch-all accepts any non-first frame whose name
            // starts with ct_.
            return "The ClearTrust module crashed. Contact the vendor to diagnose the problem.";
        }
        else if (isCrashed && backtrace.indexOf("<ct_format_cookie") != -1) {
            return "The ClearTrust module crashed. Contact the vendor to diagnose the problem.";
        }
        else if (isCrashed && backtrace.indexOf("<ct_") != -1) {
            return "The ClearTrust module crashed. Contact the vendor to diagnose the problem.";
        }
        else if (backtrace.indexOf("am_cleanup") != -1) {
            // No crash flag is checked here, so a live thread with am_cleanup in its stack also
            // gets this crash text.
            return "Sun Policy Agent crash during cleanup, contact Sun Microsystems support";
        }   
        else if (isCrashed && ( (backtrace.indexOf("PR_Unlock") != -1) || (backtrace.indexOf("_pt_root") != -1))) {
            // proc is null when the analyzer runs from main, so there the wording on the last line
            // of this branch is always used. Otherwise hasSunApacheAgent decides between the two
            // texts.
            if (proc != null && proc.hasSunApacheAgent()) {
                return "Crash in third-party module (potentially Sun Policy Agent) linked with Netscape Portable Runtime,, contact module vendor for support";
            }
            return "Crash in third-party module linked with Netscape Portable Runtime, contact module vendor for support";
        }    
        // IHS test module for generating signals and crashes
        else if (backtrace.indexOf("<generate_sig<s2_handler") != -1) {
            return "IHS test module crash on IHS worker thread";
        }
        else if (backtrace.indexOf("sig_coredump<.<run_cleanups<") != -1) {
            // Without the crash flag only the handler-plus-run_cleanups chain matches; with the
            // flag, run_cleanups below any frame is enough, and both give the same text.
            return "crash caused by memory corruption or a module freeing storage before last use";
        }
        else if (isCrashed && backtrace.indexOf("<run_cleanups<") != -1) {
            return "crash caused by memory corruption or a module freeing storage before last use";
        }
        else if (backtrace.indexOf("ap_bhalfduplex<ap_process_request<child_main") != -1) {
        if (isCrashed) { 
            // The frame test is shared; isCrashed only picks between a definite and a conditional
            // wording.
            return "This crash is fixed by PQ98444 for 1.3.28.1.  Check with L3 for earlier releases.";
        }
        return "If this thread crashed, the crash is fixed by PQ98444 for 1.3.28.1.  Check with L3 for earlier releases.";
        } 
        else if (backtrace.indexOf("zend") != -1
        || backtrace.indexOf("php") != -1) {
            if (isCrashed) {
                // "zend" and "php" are case-sensitive substrings of any frame name. The crash text
                // is the concatenation of two literals; a live thread gets the plain processing
                // text.
                return "Crash in third-party PHP module which may be unreliable in a threaded server such as IHS 2.0.42 or above. See " + 
                    "http://www.php.net/manual/en/faq.installation.php#faq.installation.apache2";
            }
            return "PHP processing a request";
        }
        else if (backtrace.indexOf("sig_coredump") != -1 && proc != null && proc.has4764()) {
                // Tested before the generic handler branch below, so a process reporting has4764
                // gets specific advice. It needs a non-null proc.
                return "Crash in PKCS11 library loaded for IBM 4764 crypto accelerator, set ThreadStackSize 1048576 in IHS configuration";
        } 
        else if (backtrace.indexOf("sig_coredump") != -1) {
            // Catch-all for every remaining backtrace containing sig_coredump, regardless of
            // isCrashed. Every test after this point therefore sees only backtraces without that
            // frame.
            return "some thread that crashed in code that isn't currently identified automatically";
        }
        else if (backtrace.indexOf("<CSmErrLogMessage") != -1) {
            // The specific error-log frame is tested before the broad "<CSm" test below, which
            // matches any non-first frame whose name starts with CSm.
            return "Siteminder logging an error (possible crasher if not automatically identified";
        }
        else if (backtrace.indexOf("<CSm") != -1) {
            return "Unidentified thread running Siteminder code";
        }
        else if (backtrace.indexOf("<worker_thread<") != -1) {
            // Generic worker-thread match, reached only after every more specific worker chain
            // above has failed.
            return "IHS processing thread";
        }
        else if (backtrace.indexOf("fork<make_child<") != -1) { 
            return "IHS creating new child process";
        }
        else if (isCrashed && backtrace.indexOf("apr_file_read<apr_file_gets<GetPidfileNum<UnixStart<sail_ServerControl<admin_process_sail<") != -1) {
            // Anchored by a long chain plus the crash flag; the next branch gives the general text
            // for the same admin_process_sail frame.
            return "Crash in IHS Administration Server, apply PK45277";
        }
        else if (backtrace.indexOf("admin_process_sail<") != -1) {
            return "IHS Administration Server handling a WebSphere Administration Console request";
        }
        else if (backtrace.indexOf("get_addresses<ap_parse_vhost_addrs") != -1) {
            if (backtrace.indexOf("assert") != -1) {
                // "assert" is matched anywhere in the string, so any frame whose name contains it
                // selects this text.
                return "resolver failed to build an address for 0.0.0.0 or 255.255.255.255; check resolver configuration";
            }

            // Platform.isAIX is read as a static field. When it is false and no assert frame is
            // present, this block returns nothing and control leaves the chain for the vas test
            // below.
            if (Platform.isAIX) {
                return "Startup crash due to mixing files from different releases of IHS";
            }
        }
        // thread in Vintela Authentication Service (VAS)
        if (backtrace.indexOf("<vas") != -1) {
            // A separate if rather than part of the chain. It is reached only when no branch above
            // returned, which includes the vhost-address case that fell through.
            return "Unidentified thread in Vintela Authentication Service (vas)";
        }
        // use NULL for no match rather than a default description
        return null;
    } 
        
    
    /**
     * Prints the help to standard error and ends the JVM with status 1, so the caller never
     * continues past it; main relies on this to avoid reading args out of range.
     */
    static void usage() {
        System.err.println("Usage: java BacktraceAnalyzer [options] backtracestring");
        System.err.println("Options:");
        System.err.println("  -c           this thread crashed");
        System.err.println("  -q           only generate output for threads we don't understand");
        System.exit(1);    
    }
    
    /**
     * Parses leading options, analyzes the single remaining argument with no process object, and
     * prints the result. For example, "-c sig_coredump" sets crashed, stops the loop at index 1,
     * and prints the backtrace followed by the generic crash text in parentheses.
     */
    public static void main(String[] args) {
        // Cleared by -q, which switches to printing only unrecognized backtraces.
        boolean showBacktrace = true;
        boolean crashed = false;
        int i;
        // Look for options
        for (i=0; i<args.length; i++) {
            // Option parsing stops at the first argument not starting with '-', so options must
            // come first. A backtrace that itself begins with '-' is read as an option and
            // triggers usage.
            if (!args[i].startsWith("-")) {
                break;
            }
            if (args[i].equals("-c")) {
                crashed = true;
            }
            else if (args[i].equals("-q")) {
                showBacktrace = false;
            }
            else {
                // Any other dash argument, including combined forms such as "-cq", is rejected.
                usage();
            }
        }
        // backtrace will be the last argument
        if (i+1 != args.length) {
            // i is the index of the first non-option argument, or args.length if there is none;
            // exactly one argument must remain. With {"-c"}, i is 1 and 2 != 1, so usage exits;
            // with {"-c","a<b","x"}, 2 != 3, so usage exits too.
            usage();
        }
        // proc is null here, so the branches that consult the process object never match from the
        // command line.
        BacktraceAnalyzer ba = new BacktraceAnalyzer(args[i], crashed, null);
        String desc = ba.getDescription();
        if (showBacktrace) {
            System.out.println(args[i]);
            if (desc != null) {
                // Default mode always prints the backtrace line, then either the indented
                // description in parentheses or the not-recognized line.
                System.out.println(new StringBuffer().append("    (").append(desc).append(")").toString());
            }
            else {
                System.out.println("    (backtrace not recognized)");
            }
        }
        else if (desc == null) {
            // Quiet mode prints only unrecognized backtraces, prefixed with "Not found: ", and
            // nothing at all for recognized ones.
            System.out.println(new StringBuffer().append("Not found: ").append(args[i]).toString());
        }
    }
}
