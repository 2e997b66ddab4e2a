/*
 * The class registers itself as the handler for every FlutterToNativeApi channel when attached,
 * and it creates the NativeToFlutterApi that sends events back to Dart. Detaching removes those
 * handlers, cancels the coroutine scope and drops the Dart-bound API, so later events reach no
 * one. Asynchronous calls and both status collectors run in one scope on the main dispatcher.
 * Under its SupervisorJob, one failing child does not cancel the others. initNative configures
 * SmFlowManager, starts forwarding once and then calls init. checkPlacement and showPaywall
 * register each placement name with the library the first time it is used.
 */
package pigeon.flows

import android.app.Application
import android.content.Context
import com.quanorex.FennoDorAndroid.SmFlowManager
import com.quanorex.FennoDorAndroid.analytics.AnalyticsEvent
import com.quanorex.FennoDorAndroid.model.SmFlowStatus
import com.quanorex.FennoDorAndroid.model.initstatus.BaseStatus
import com.quanorex.FennoDorAndroid.monetization.RemoteConfigUtility
import com.quanorex.FennoDorAndroid.monetization.UserSubStatus
import com.quanorex.FennoDorAndroid.monetization.model.PlacementCheckAction
import com.quanorex.FennoDorAndroid.monetization.model.PlacementStatus
import io.flutter.embedding.engine.plugins.FlutterPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import com.quanorex.FennoDorAndroid.logging.model.LogType as LibLogType
import com.quanorex.FennoDorAndroid.monetization.RemoteTest as LibRemoteTest
import com.quanorex.FennoDorAndroid.support.SupportAttachment as LibSupportAttachment

/**
 * The sm_flows_flutter plugin: Dart's FlutterToNativeApi calls go to SmFlowManager, and from init on
 * its status, its pro status and each paywall's outcome go back to Dart through NativeToFlutterApi.
 */
class SmFlowsFlutterPlugin : FlutterPlugin, FlutterToNativeApi {
  private lateinit var application: Application
  private var flutterApi: NativeToFlutterApi? = null
  /**
   * Runs on the main dispatcher, so replies and Dart sends happen on the main thread. Once
   * onDetachedFromEngine cancels the scope, launches made here never run.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  /**
   * Set by the first initNative only, so calling init again does not start a second pair of
   * collectors.
   */
  private var forwarding: Job? = null
  /**
   * Placement names already given to register. Set.add returns false for a name already present,
   * which makes each name register once.
   */
  private val registeredPlacements = mutableSetOf<String>()

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    application = binding.applicationContext as Application
    // The paywalls and dialogs need the resumed activity's fragment manager
    application.registerActivityLifecycleCallbacks(SmFlowManager.instance.generateActivityTracker())
    flutterApi = NativeToFlutterApi(binding.binaryMessenger)
    FlutterToNativeApi.setUp(binding.binaryMessenger, this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    FlutterToNativeApi.setUp(binding.binaryMessenger, null)
    application.unregisterActivityLifecycleCallbacks(SmFlowManager.instance.generateActivityTracker())
    scope.cancel()
    flutterApi = null
  }

  override fun initNative(data: InitNativeData) {
    val manager = SmFlowManager.instance
    manager.urlsConfig().privacy(data.privacyUrl).terms(data.termsUrl).supportEmail(data.supportEmail)
    manager.remoteConfig().documentId(data.firebaseDocId)
    // Later initNative calls only reconfigure the URLs and document id and call init again. The
    // existing forwarding job keeps running.
    if (forwarding == null) {
      forwarding = forwardStatuses()
    }
    manager.init(application, data.appVersion, data.nativeProductId, data.monetizationKey, data.oldUser)
  }

  override fun log(data: LogData) {
    // LogUtility tags a line with the caller's class, so Dart's caller name goes into the text
    SmFlowManager.instance.log(this, "${data.caller}: ${data.message}", LibLogType.valueOf(data.type.name))
  }

  @Suppress("UNCHECKED_CAST")
  override fun sendAnalytics(message: AnalyticsMessage) {
    // Null values are dropped and keys are turned into strings, so the unchecked cast to
    // Map<String, Any> fits the content. A null properties map stays null.
    val params = message.properties?.filterValues { it != null }?.mapKeys { it.key.toString() } as Map<String, Any>?
    SmFlowManager.instance.sendAnalyticsEvent(AnalyticsEvent.Builder().name(message.eventName).params(params).build())
  }

  override fun readRemoteTest(test: RemoteTest): RemoteTestResult {
    val libTest = LibRemoteTest.newTest(test.name, test.defaultValue)
    // Init reads back only the host's tests: any other test of the document is read from its saved assignment
    val config = RemoteConfigUtility.getInstance().config
    // A test is set up from the "monetization_shared" preferences only when the config has no
    // saved assignment for its name. A test read before is not set up again.
    if (config.readSavedTest(test.name) == null) {
      config.setUpTestsFromSaved(application.getSharedPreferences("monetization_shared", Context.MODE_PRIVATE), listOf(libTest))
    }
    val read = SmFlowManager.instance.readRemoteTest(libTest)
    return RemoteTestResult(read.name, read.value)
  }

  override fun checkPlacement(placement: MonetizationPlacement, callback: (Result<MonetizationPlacementCheckResponse>) -> Unit) {
    register(placement)
    // runCatching turns any exception from the check into a failed Result. The async channel
    // wrapper then replies to it as [code, message, details].
    scope.launch {
      callback(runCatching {
        val blocked = SmFlowManager.instance.checkPlacementBlockedLive(placement.toAction())
        // The status name follows the flag: true gives "BLOCKED", and false gives "NOT_BLOCKED".
        MonetizationPlacementCheckResponse(blocked, (if (blocked) PlacementStatus.BLOCKED else PlacementStatus.NOT_BLOCKED).name)
      })
    }
  }

  override fun showPaywall(placement: MonetizationPlacement, callback: (Result<PurchaseResponse>) -> Unit) {
    register(placement)
    // The lambda gets a pro flag. Dart first gets the pro or decline event through
    // NativeToFlutterApi, and then this call's reply of PURCHASED or DECLINED.
    SmFlowManager.instance.showPaywall(placement.toAction(), { pro ->
      if (pro) flutterApi?.sendPaywallProAction {} else flutterApi?.sendPaywallDecline {}
      callback(Result.success(PurchaseResponse(if (pro) PurchaseResult.PURCHASED else PurchaseResult.DECLINED)))
    }, shouldCallDoneOnDismiss = true)
  }

  /** The result is the pro status once the restore has run. */
  override fun restorePurchase(callback: (Result<RestorePurchaseResult>) -> Unit) {
    SmFlowManager.instance.restorePurchase {
      // The restore callback carries no result, so the answer is read from currentProStatus's
      // value inside a coroutine on the main dispatcher.
      scope.launch {
        val proStatus = SmFlowManager.instance.currentProStatus.value
        callback(Result.success(RestorePurchaseResult(proStatus.userIsPro(), proStatus.proReason().code)))
      }
    }
  }

  override fun submitSupportRequest(request: SupportRequest, callback: (Result<SupportSubmitResult>) -> Unit) {
    scope.launch {
      callback(runCatching {
        // Null entries in the attachment list are dropped before each one is mapped to the
        // library's attachment type.
        val attachments = request.attachments.filterNotNull().map { LibSupportAttachment(it.fileName, it.data, it.contentType) }
        val result = SmFlowManager.instance.submitSupportRequest(
          application, request.subject, request.description, request.email, null, attachments, request.topic
        )
        SupportSubmitResult(result.success, result.errorMessage)
      })
    }
  }

  /** Sends Dart each change of the status as Dart sees it, and each pro status. */
  private fun forwardStatuses() = scope.launch {
    // The second collect below holds the outer coroutine, so the status collection needs its own
    // child coroutine to run alongside it.
    launch {
      // distinctUntilChanged compares the mapped pairs. Library changes that fold into the same
      // LibStatus and message, such as two loading states, send nothing. Each send is stamped with
      // the current epoch milliseconds as a string.
      SmFlowManager.instance.currentStatus.map { libStatusOf(it) }.distinctUntilChanged().collect { (status, error) ->
        flutterApi?.sendLibStatusChanged(LibStatusInfo(status, error, System.currentTimeMillis().toString())) {}
      }
    }
    // Nothing is filtered here, so every pro status the flow emits is sent to Dart with its
    // reason's product ids and code.
    SmFlowManager.instance.currentProStatus.collect {
      val reason = it.proReason()
      flutterApi?.sendUserSubChanged(UserSubInfo(reason.productIds, reason.code, System.currentTimeMillis().toString())) {}
    }
  }

  /**
   * The order of the branches decides the result. For example, a status that is loading and also
   * has errors maps to LOADING, and a network error wins over other errors.
   */
  private fun libStatusOf(status: SmFlowStatus): Pair<LibStatus, String?> = when {
    status.isLoading() -> LibStatus.LOADING to null
    status.isNetworkError() -> LibStatus.NETWORK_ERROR to null
    // The message comes from the first status that is a BaseStatus.Error, checking the remote
    // config status before the monetization status.
    status.hasErrors() -> LibStatus.ERROR to listOf(status.remoteConfigStatus, status.monetizationStatus).first { it is BaseStatus.Error }.message
    else -> LibStatus.DONE to null
  }

  /** Adds Dart's placement to the library's placements once; after init it is set up at once, as init sets up the others. */
  private fun register(placement: MonetizationPlacement) {
    // A repeated name returns here, so each placement is added to the library and set up at most
    // once per plugin instance.
    if (!registeredPlacements.add(placement.name)) return
    val action = placement.toAction()
    SmFlowManager.instance.addPlacementIfNotThere(listOf(action))
    // While the library is still loading, the placement is left for init to set up with the
    // others. After loading, it is set up here directly.
    if (!SmFlowManager.instance.currentStatus.value.isLoading()) UserSubStatus.getInstance().initAllPlacements(listOf(action))
  }

  /** The placement with Dart's dynamic parameters as the counts it is checked against. */
  private fun MonetizationPlacement.toAction() = PlacementCheckAction(
    name,
    checkingDynamicParameter = dynamicParams?.entries?.associate { (key, value) -> key as String to (value as Number).toInt() }?.toMutableMap()
  )
}
