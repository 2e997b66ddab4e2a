/*
 * Wraps Google Play Billing as a MonetizationInterface. A single shared instance connects a
 * BillingClient in init, then loads subscription offers into paywall products and looks up
 * existing subscriptions and listed one-time purchases to decide pro status. That status lives in
 * the proStatus LiveData and is mirrored to a SharedPreferences boolean, so subscriptionStatus can
 * report ACTIVE before the store answers. Feature gating uses placements registered from remote
 * config; a blocked placement opens the native paywall dialog, and showPurchaseFinalDetails starts
 * the store flow for the offer picked there. Store results return through onPurchasesUpdated,
 * which updates status, acknowledges purchases and reports paywall events through handleEvent.
 */
package com.quanorex.FennoDorAndroid.monetization.implementations

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.quanorex.FennoDorAndroid.R as AppResources
import com.quanorex.FennoDorAndroid.SmFlowManager
import com.quanorex.FennoDorAndroid.analytics.AnalyticsEvent
import com.quanorex.FennoDorAndroid.analytics.AnalyticsUtils
import com.quanorex.FennoDorAndroid.analytics.KochavaUtility
import com.quanorex.FennoDorAndroid.model.UserProStatus
import com.quanorex.FennoDorAndroid.model.initstatus.ProReason
import com.quanorex.FennoDorAndroid.monetization.RemoteConfigUtility
import com.quanorex.FennoDorAndroid.monetization.RemoteTest
import com.quanorex.FennoDorAndroid.monetization.dialog.NativePaywallDialog
import com.quanorex.FennoDorAndroid.monetization.dialog.OfferPeriod
import com.quanorex.FennoDorAndroid.monetization.interfaces.MonetizationInterface
import com.quanorex.FennoDorAndroid.monetization.interfaces.SubStatus
import com.quanorex.FennoDorAndroid.monetization.model.MonetizationEventWrapper
import com.quanorex.FennoDorAndroid.monetization.model.MonetizationInitData
import com.quanorex.FennoDorAndroid.monetization.model.NativePaywallEventInfo
import com.quanorex.FennoDorAndroid.monetization.model.PaywallEventType
import com.quanorex.FennoDorAndroid.monetization.model.PaywallProduct
import com.quanorex.FennoDorAndroid.monetization.model.PlacementCheckAction
import com.quanorex.FennoDorAndroid.monetization.model.ProStatus
import com.quanorex.FennoDorAndroid.monetization.utility.GlobalUiManager
import com.quanorex.FennoDorAndroid.monetization.utility.offerPeriod
import com.quanorex.FennoDorAndroid.monetization.utility.hasError
import com.quanorex.FennoDorAndroid.monetization.utility.isFreeTrial
import com.superwall.sdk.paywall.presentation.CustomCallback
import com.superwall.sdk.paywall.presentation.CustomCallbackResult

/**
 * The object implements the billing listener interfaces itself, so the same instance is passed as
 * the purchases listener and as the acknowledge callback.
 */
class NativeMonetization : PurchasesUpdatedListener, AcknowledgePurchaseResponseListener, PurchaseHistoryResponseListener,
    MonetizationInterface {

  /**
   * Every offer of every loaded subscription product, free-trial offers included; initWasSuccess
   * treats an empty list as a failed setup.
   */
  private val subsDetails: MutableList<SubscriptionOfferDetails> = mutableListOf()
  /**
   * Only products that returned subscription offers; showPurchaseFinalDetails searches these for
   * the offer token picked on the paywall.
   */
  private val products: MutableList<ProductDetails> = mutableListOf()
  /**
   * One entry per non-trial offer, paired with the free-trial offer of the same base plan when one
   * exists.
   */
  private val paywallProducts: MutableList<PaywallProduct> = mutableListOf()

  val tag = "NativeMonetization"

  private lateinit var billingClient: BillingClient

  /**
   * Set when updateSubscriptionStatus receives ACTIVE; while true, an empty purchase query does
   * not downgrade the user, and afterInitCompleted marks the user pro.
   */
  var forcedByApp: Boolean = false

  /**
   * Starts as a default ProStatus; currentProState falls back to a fresh default if the value is
   * ever null.
   */
  val proStatus = MutableLiveData(ProStatus())
  /**
   * The offer last handed to showPurchaseFinalDetails, attached to every transaction event that
   * follows.
   */
  private var purchasedSubscription: SubscriptionOfferDetails? = null
  var configSharedPrefs: SharedPreferences? = null
  var onPurchaseCallBack: () -> Unit = {}
  /**
   * One-shot: callbackOnPaywallDismiss calls it with whether the subscription is active, then
   * resets it to a no-op.
   */
  var onPaywallClosedOrPurchaseCallback: ((Boolean) -> Unit) = {}

  /**
   * Holds only placements that matched a remote config entry in initAllPlacements;
   * checkFeatureBlockedOffline treats any other placement as blocked.
   */
  private val offlinePlacements = mutableListOf<PlacementCheckAction>()
  private var paywallName = ""
  private var paywallTrigger = ""

  private var onSubscriptionUpdate: ((UserProStatus) -> Unit)? = null
  /**
   * Cached pro flag read from SharedPreferences; a true value makes subscriptionStatus return
   * ACTIVE whatever the LiveData says.
   */
  var offlineSubscriptionPro: Boolean? = null

  /**
   * Lets queryPurchases run its queries at most once per instance.
   */
  private var queryInAppProducts = true

  /**
   * Product ids of known active purchases: replaced as a whole by queryPurchases, appended to
   * without duplicates by checkSubPurchased.
   */
  var allActiveProductIds: MutableList<String> = mutableListOf()
  /**
   * Set only after both purchase queries have answered; until then a non-pro user is reported as
   * UNKNOWN rather than INACTIVE.
   */
  private var purchasesQueried = false
  /**
   * True from showPurchaseFinalDetails until the next onPurchasesUpdated, so transaction events
   * are sent only for purchases started from the native paywall.
   */
  private var nativePurchaseInFlight = false
  private var onOwnershipDetectedCallback: ((List<String>) -> Unit)? = null
  private var onRestoreDetectedCallback: (() -> Unit)? = null

  /**
   * Sends an acknowledge request for the purchase token; the answer arrives in
   * onAcknowledgePurchaseResponse. Needs billingClient to have been built by init.
   */
  private fun acknowledgeIfNeeded(purchase: Purchase) {
    if (!purchase.isAcknowledged) {
      val acknowledgePurchaseParams = AcknowledgePurchaseParams
              .newBuilder()
              .setPurchaseToken(purchase.purchaseToken)
      billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), this)
    }
  }

  /**
   * Marks the user pro when the purchase's first product id is one of the native subscription ids
   * or when the purchase is auto-renewing; both branches write the same state, so a purchase
   * matching both simply writes it twice.
   */
  private fun checkSubPurchased(purchase: Purchase) {
    val productsToCheck = purchase.products
    val firstSub = productsToCheck.first()

    Log.d(tag,purchase.toString())

    // The ids are recorded before the status update so the Store reason already carries this
    // purchase's products.
    purchase.products.forEach {
      if (!allActiveProductIds.contains(it))
        allActiveProductIds.add(it)
    }

    if (SmFlowManager.instance.nativeProductIds.contains(firstSub)) {
      updateProStatus(currentProState().copy(subActive = true), ProReason.Store(allActiveProductIds))
      saveOfflineStatus(true)
    }

    if (purchase.isAutoRenewing) {
      updateProStatus(currentProState().copy(subActive = true), ProReason.Store(allActiveProductIds))
      saveOfflineStatus(true)
    }
  }

  /**
   * Single shared instance, exposed as a static field and through getInstance for Java callers.
   */
  companion object {
    @JvmField val instance: NativeMonetization = NativeMonetization()
    fun getInstance() = instance
  }

  private fun initOfflineStatus() {
    // Stays null while init has not yet created configSharedPrefs; false when the key was never
    // written.
    offlineSubscriptionPro = configSharedPrefs?.getBoolean("offline_sub_value", false)
  }

  /**
   * Requests details for every native subscription id and rebuilds all three offer lists from the
   * answer. The lists are cleared on every answer, whatever its result code, so a failed request
   * leaves them empty.
   */
  private fun loadSubs() {
    val productList =
            SmFlowManager.instance.nativeProductIds.map {
              QueryProductDetailsParams.Product.newBuilder().setProductId(it)
                      .setProductType(BillingClient.ProductType.SUBS).build()
            }
    val queryProductDetailsParams =
        QueryProductDetailsParams.newBuilder().setProductList(productList)
    billingClient.queryProductDetailsAsync(queryProductDetailsParams.build()) {
      _: BillingResult,
      skuDetails: QueryProductDetailsResult ->
      subsDetails.clear()
      products.clear()
      paywallProducts.clear()
      for (productDetails in skuDetails.productDetailsList) {
        // Products without subscription offers are skipped and never reach products or
        // paywallProducts.
        val subOffers = productDetails.subscriptionOfferDetails ?: continue

        subsDetails.addAll(subOffers)
        products.add(productDetails)
        // Example: a base plan with one trial offer and one paid offer yields a single
        // PaywallProduct for the paid offer carrying the trial; a plan with only a trial offer
        // yields none.
        subOffers
                .filter { !it.isFreeTrial() }
                .forEach {
                  val paywallOffer = it.offerPeriod
                  val freeTrial = subOffers.find { offer -> offer.basePlanId == it.basePlanId && offer.isFreeTrial() }
                  paywallProducts.add(PaywallProduct(it, freeTrial, paywallOffer))
                }
      }
      // Entries that report no offer period are dropped, so getPaywallOfferForPeriod only sees
      // products it can match.
      paywallProducts.removeIf { it.hasNoOfferPeriod() }
      val loadedPlanIds = subsDetails.map { it.basePlanId }
      Log.d(tag, "Subdetails ${subsDetails.size} -> $loadedPlanIds")
    }
  }

  /**
   * commit writes synchronously; nothing is saved before init has set configSharedPrefs.
   */
  private fun saveOfflineStatus(isPro: Boolean) {
    configSharedPrefs?.let {
      val editor = it.edit()
      editor.putBoolean("offline_sub_value", isPro)
      editor.commit()
    }
  }

  /**
   * Subscriptions are queried first, then one-time purchases inside that callback. Both lists are
   * filtered to the PURCHASED state and combined, so pro status is decided only once both answers
   * are in.
   */
  private fun queryPurchases() {
    if (!billingClient.isReady) {
      Log.d(tag, "queryPurchases: BillingClient is not ready")
      return
    }
    if (!queryInAppProducts) {
      Log.d(tag, "Not querying inapp products, already done.")
      return
    }
    // Cleared before the async queries start, so a second call made while the first is pending
    // also returns early.
    queryInAppProducts = false

    // Subscriptions
    billingClient.queryPurchasesAsync(
            QueryPurchasesParams
                    .newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
    ) { _: BillingResult, subsPurchases: List<Purchase> ->

        val activeSubs = subsPurchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }

        // Non-consumables
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams
                        .newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
        ) { _: BillingResult, inAppPurchases: List<Purchase> ->

            val nonConsumableProductIds = RemoteConfigUtility.instance.config.purchaseIdentifiers

            // A one-time purchase counts only if one of its products is listed in the remote
            // config purchase identifiers; a purchase of an unlisted product is ignored.
            val activeNonConsumables = inAppPurchases
                    .filter { purchase ->
                        purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                                purchase.products.isNotEmpty() &&
                                purchase.products.any { it in nonConsumableProductIds }
                    }

            val allActive = activeSubs + activeNonConsumables

            purchasesQueried = true

            // With nothing owned, the user is downgraded and the offline flag cleared, unless pro
            // status was forced through updateSubscriptionStatus.
            if (allActive.isEmpty()) {
                Log.d(tag, "No existing premium purchases found (subs or listed non-consumables).")
                if (!forcedByApp) {
                    updateProStatus(currentProState().copy(subActive = false), ProReason.None())
                    saveOfflineStatus(false)
                }
                return@queryPurchasesAsync
            }

            // Overwrites any ids gathered earlier by checkSubPurchased with the products of the
            // owned purchases.
            allActiveProductIds = allActive.flatMap { it.products }.toMutableList()
            Log.d(tag, "Existing premium purchases: $allActiveProductIds")

            allActive.filter { !it.isAcknowledged }.forEach { acknowledgeIfNeeded(it) }

            updateProStatus(currentProState().copy(subActive = true), ProReason.Store(allActiveProductIds))
            saveOfflineStatus(true)

            // Runs only when something is owned, after the status update and the offline flag have
            // been saved.
            onOwnershipDetectedCallback?.invoke(allActiveProductIds)
        }
    }
  }

  /**
   * LiveData values may only be set on the main thread, so billing callbacks on other threads post
   * instead; the subscription callback still runs at once on the calling thread.
   */
  private fun updateProStatus(status: ProStatus, reason: ProReason) {
    if (Looper.myLooper() == Looper.getMainLooper()) proStatus.value = status else proStatus.postValue(status)
    onSubscriptionUpdate?.let {
      it(UserProStatus.fromProStatus(reason))
    }
  }

  /**
   * Applies forced pro status before reloading the offline flag, so in that case the reload reads
   * true.
   */
  override suspend fun afterInitCompleted(): String {
    if (forcedByApp) {
      updateProStatus(currentProState().copy(subActive = true), ProReason.OfflineCheck())
      saveOfflineStatus(true)
    }
    initOfflineStatus()
    return ""
  }

  /**
   * Reads the status at dismissal time, so a purchase finished while the paywall was open is
   * passed as true.
   */
  override fun callbackOnPaywallDismiss() {
    val active = subscriptionStatus() == SubStatus.ACTIVE
    onPaywallClosedOrPurchaseCallback(active)
    onPaywallClosedOrPurchaseCallback = {}
  }

  /**
   * No live lookup is made; the answer is the same as the offline check.
   */
  override suspend fun checkFeatureBlockedLive(action: PlacementCheckAction): Boolean {
    return checkFeatureBlockedOffline(action)
  }

  /**
   * Unregistered placements are blocked. For a registered one that is not blocked the answer is
   * false; with a dynamic parameter to check, it is blocked only when the configured count is at
   * most the parameter value, e.g. count 3 with value 3 is blocked and value 2 is not; otherwise
   * the placement's own blocked flag decides.
   */
  override fun checkFeatureBlockedOffline(superwallAction: PlacementCheckAction): Boolean {
    Log.d(tag, "Checking offline feature $superwallAction")
    val checkFeature = offlinePlacements.find { placement -> placement.value == superwallAction.value }
    if (checkFeature != null) {
      Log.d(tag, "Found offline feature -> $checkFeature")
      if (!checkFeature.isBlocked()) {
        return false
      }

      val param = superwallAction.dynamicParameter
      return if (superwallAction.shouldCheckDynamicParam() && param != null) {
        Log.d(tag, "Found check feature -> ${checkFeature.getDynamicParameterToCheck(param.key)}")
        checkFeature.getDynamicParameterToCheck(param.key) <= param.value
      } else {
        checkFeature.isBlocked()
      }
    }
    return true
  }

  fun currentProState(): ProStatus {
    return proStatus.value ?: ProStatus()
  }

  /**
   * Clears both the forced flag and the cached offline flag before reporting non-pro, so neither
   * can keep the user active afterwards.
   */
  fun forceFreeForTesting() {
    forcedByApp = false
    offlineSubscriptionPro = false
    saveOfflineStatus(false)
    updateProStatus(currentProState().copy(subActive = false), ProReason.None())
  }

  /**
   * True while no paywall products are loaded or when every product carries a free trial; a single
   * product without a trial makes it false.
   */
  fun freeTrialAvailable(): Boolean {
    if (paywallProducts.isEmpty()) {
      return true
    }
    for (product in paywallProducts) {
      if (!product.hasFreeTrial()) {
        return false
      }
    }
    return true
  }

  /**
   * The first loaded product with the requested period, or null when none matches or offers have
   * not loaded.
   */
  fun getPaywallOfferForPeriod(period: OfferPeriod): PaywallProduct? {
    return paywallProducts.find { it.offerPeriod == period }
  }

  /**
   * Wrappers without a native event are ignored. Otherwise the wrapper's own analytics event is
   * sent if it builds one, completed transactions are also tracked with Kochava, and then either a
   * restore is handled or a generic event named after the event type is sent.
   */
  override fun handleEvent(event: MonetizationEventWrapper) {
    if (!event.hasNativeMonetizationEvent()) {
      return
    }
    Log.d(tag, "Should handle nativeMonetization event -> ${event.nativeMonetizationEvent}")
    val nativeEvent = event.nativeMonetizationEvent!!
    val trackEvent = event.buildAnalyticsEvent()
    if (trackEvent != null) {
      AnalyticsUtils.instance.sendEventParams(
              AnalyticsEvent.Builder()
                      .name(trackEvent.first)
                      .targetBundle(trackEvent.second)
                      .shouldRefreshParams(trackEvent.third)
                      .build()
      )
    }
    if (nativeEvent.paywallEventType == PaywallEventType.TRANSACTION_COMPlETED) {
      val product = nativeEvent.product
      val phases = product?.pricingPhases?.pricingPhaseList
      // Uses the first phase with a positive price, e.g. a free trial phase followed by a
      // 2_500_000 micros phase reports 2.5; if every phase is free, the last phase is used.
      val mainPricingPhase = phases?.firstOrNull { it.priceAmountMicros > 0 } ?: phases?.last()

      // The last argument flags the purchase as including a trial when any pricing phase is free.
      KochavaUtility.instance.trackPurchase(
              nativeEvent.productId,
              mainPricingPhase?.priceAmountMicros?.let { it / 1_000_000.0 },
              mainPricingPhase?.priceCurrencyCode,
              nativeEvent.productId,
              phases?.any { it.priceAmountMicros == 0L } ?: false
      )
    }
    when (event.nativeMonetizationEvent!!.paywallEventType) {
      // No store lookup happens here: the restore succeeds only when the remote test value is
      // "yes", which runs the restore and purchase callbacks; any other value shows the
      // no-purchase message.
      PaywallEventType.RESTORE -> {
        val restorePurchase = RemoteConfigUtility.instance.readRemoteTestValue(
          RemoteTest.forceRestore())

        if (restorePurchase?.value == "yes") {
          onRestoreDetectedCallback?.invoke()
          onPurchaseCallBack()
        } else {
          GlobalUiManager.showMessage(AppResources.string.no_purchase_to_restore)
        }
      }
      else -> {
        // Every non-restore type, completed transactions included, is also sent under its enum
        // name.
        AnalyticsUtils.instance.sendEventParams(AnalyticsEvent.Builder()
                .name(nativeEvent.paywallEventType.name)
                .shouldRefreshParams(true)
                .build())
      }
    }
  }

  fun handlePaywallEvent(paywallEventInfo: NativePaywallEventInfo) {
    handleEvent(MonetizationEventWrapper.fromNativePaywallEventInfo(paywallEventInfo))
  }

  /**
   * Stores the callbacks, opens the prefs, builds the client with pending purchases enabled for
   * prepaid plans and one-time products, and then connects. onDone(true) is called as soon as
   * loadSubs and queryPurchases have been started, before their async answers arrive, so
   * initWasSuccess may still be false at that moment.
   */
  override fun init(data: MonetizationInitData) {
    onSubscriptionUpdate = data.onSubscriptionUpdate
    onOwnershipDetectedCallback = data.onOwnershipDetected
    onRestoreDetectedCallback = data.onRestoreDetected

    configSharedPrefs = data.application.getSharedPreferences("config_shared", Context.MODE_PRIVATE)

    billingClient = BillingClient
            .newBuilder(data.application)
            .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder().enablePrepaidPlans().enableOneTimeProducts()
                            .build()
            )
            .setListener(this)
            .build()
    billingClient.startConnection(
            object : BillingClientStateListener {
              override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                  // The BillingClient is ready. You can query purchases here.
                  Log.d(tag, "Billing client successfully set up")
                  loadSubs()
                  queryPurchases()
                  data.onDone(true)
                } else {
                  Log.d(tag, "Billing client ERROR while set up ${billingResult.responseCode}")
                  data.onDone(false)
                }
              }

              // A disconnect is only logged; no reconnection is attempted here.
              override fun onBillingServiceDisconnected() {
                Log.d(tag, "Billing service disconnected")
              }
            }
    )
  }

  /**
   * Each placement whose value names a remote placement takes its enabled flag and, for dynamic
   * placements, the remote count keyed by the dynamic parameter key or else the value name.
   * Placements without a remote entry are not registered and so count as blocked, and calling this
   * again adds duplicates, of which find uses the first.
   */
  override fun initAllPlacements(placements: List<PlacementCheckAction>) {
    val remoteConfig = RemoteConfigUtility.instance.config
    placements.forEach { placement ->
      val remotePlacement = remoteConfig.remotePlacements.find { it.name == placement.value }
      if (remotePlacement != null) {
        if (remotePlacement.dynamicPlacement()) {
          val checkName = placement.dynamicParameter?.key?:placement.valueName
          placement.setupDynamicParameterCount(mapOf(checkName to remotePlacement.count))
        }
        placement.setStatusNative(remotePlacement.enabled)
        offlinePlacements.add(placement)
      }
    }
  }

  fun initOnPurchaseCallback(callback: () -> Unit) {
    onPurchaseCallBack = callback
  }

  /**
   * Both a connected client and at least one loaded offer are required.
   */
  override fun initWasSuccess(): Boolean {
    return billingClient.isReady && subsDetails.isNotEmpty()
  }

  /**
   * Custom callbacks are not supported natively, so only an analytics event records that one was
   * passed. The paywall is shown only when a fragment manager exists, the user is not active, an
   * action is given and that action is blocked; every other path calls onDone(false) at once.
   */
  override fun launchPurchaseFlow(
    supportFragmentManager: FragmentManager?,
    superwallAction: PlacementCheckAction?,
    onDone: (Boolean) -> Unit,
    shouldCallOnDismiss: Boolean,
    customCallback: (suspend (CustomCallback) -> CustomCallbackResult)?
  ) {
    if (customCallback != null) {
      AnalyticsUtils.instance.sendEventParams(AnalyticsEvent.Builder().name("ce_paywall_custom_callback_dropped_native").build())
    }
    if (supportFragmentManager == null) {
      onDone(false)
      return
    }
    val status = subscriptionStatus()
    if (status != SubStatus.ACTIVE && superwallAction != null) {
      val blocked = checkFeatureBlockedOffline(superwallAction)
      if (blocked) {
        // The caller's callback is kept for callbackOnPaywallDismiss only on request; otherwise it
        // is never called on this path.
        if (shouldCallOnDismiss) {
          onPaywallClosedOrPurchaseCallback = onDone
        }
        Log.d(tag, "Will show paywall for -> ${superwallAction.valueName}")
        // The fixed name and the action's value tag every later paywall and transaction event
        // until they are set again.
        usingPaywallName("native_week499_year4999")
        usingPaywallTrigger(superwallAction.value)
        handlePaywallEvent(
                NativePaywallEventInfo(
                        PaywallEventType.PAYWALL_OPEN,
                        paywallName,
                        paywallTrigger
                )
        )
        NativePaywallDialog.showDialog(supportFragmentManager)
      } else {
        onDone(false)
      }
    } else {
      onDone(false)
    }
  }

  override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
    print(billingResult.toString())
  }

  override fun onPurchaseHistoryResponse(
    billingResult: BillingResult,
    purchaseHistory: MutableList<PurchaseHistoryRecord>?
  ) {
    Log.d(tag, "purchase history $purchaseHistory")
  }

  override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
    // The flag is read and cleared before the result is examined, so it resets whatever the result
    // code.
    val wasNativePurchaseInFlight = nativePurchaseInFlight
    nativePurchaseInFlight = false
    if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
      for (purchase in purchases) {
        if (purchase == null) continue
        // Only PURCHASED items change status; pending ones are skipped here.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
          checkSubPurchased(purchase)
          // Analytics and onPurchaseCallBack run only for unacknowledged purchases, so an already
          // acknowledged purchase that arrives again only updates status.
          if (!purchase.isAcknowledged) {
            Log.d(tag, "Purchase acknowledged ${purchase.originalJson}")
            val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), this)
            Log.d(tag, "Purchase done. Dismissing paywall...")
            if (wasNativePurchaseInFlight) {
              handlePaywallEvent(
                  NativePaywallEventInfo(
                      PaywallEventType.TRANSACTION_COMPlETED,
                      paywallName,
                      paywallTrigger,
                      purchasedSubscription,
                      "",
                      purchase
                  )
              )
            }
            onPurchaseCallBack()
          }
        }
      }
    } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
      Log.d(tag, "User cancelled purchase flow.")
      if (wasNativePurchaseInFlight) {
        handlePaywallEvent(
                NativePaywallEventInfo(
                        PaywallEventType.TRANSACTION_ABANDONED,
                        paywallName,
                        paywallTrigger,
                        purchasedSubscription,
                        "",
                        null
                )
        )
      }
      // Handle an error caused by a user cancelling the purchase flow.
    } else if (billingResult.hasError()) {
      Log.d(tag, "Error purchase flow.")
      if (wasNativePurchaseInFlight) {
        handlePaywallEvent(
                NativePaywallEventInfo(
                        PaywallEventType.TRANSACTION_FAIL,
                        paywallName,
                        paywallTrigger,
                        purchasedSubscription,
                        "ERROR: ${billingResult.debugMessage}",
                        null
                )
        )
      }
    } else {
      Log.d(tag, "onPurchaseUpdated error: ${billingResult.responseCode}")
    }
  }

  /**
   * Sends PAYWALL_CLOSE with the current name and trigger; the dismiss callback is not called
   * here.
   */
  fun paywallClosed() {
    handlePaywallEvent(
            NativePaywallEventInfo(
                    PaywallEventType.PAYWALL_CLOSE,
                    paywallName,
                    paywallTrigger
            )
    )
  }

  /**
   * The in-flight flag is set before the search so onPurchasesUpdated can tie the result to this
   * paywall. The loaded products are searched for an offer with the chosen token,
   * TRANSACTION_START is sent, and the billing flow is launched for that product and offer; when
   * no loaded offer matches, a NoSuchElementException is thrown.
   */
  fun showPurchaseFinalDetails(activity: Activity, subDetails: SubscriptionOfferDetails?) {
    if (subDetails == null) {
      Log.d(tag, "Not showing purchase details, because offer is null...")
      return
    }
    purchasedSubscription = subDetails
    nativePurchaseInFlight = true
    for (product in products) {
      // products only holds entries whose offers were non-null in loadSubs.
      val offers = product.subscriptionOfferDetails!!
      if (offers.isEmpty()) {
        continue
      }
      for (offer in offers) {
        if (offer.offerToken == subDetails.offerToken) {
          Log.d(tag, "launchPurchaseFlow for -> ${product}")
          Log.d(tag, "launchPurchaseFlow for -> ${subDetails.offerToken}")
          val productDetailsParamsList =
                  listOf(
                          BillingFlowParams.ProductDetailsParams.newBuilder()
                                  .setProductDetails(product)
                                  .setOfferToken(subDetails.offerToken)
                                  .build()
                  )
          val billingFlowParams =
                  BillingFlowParams.newBuilder()
                          .setProductDetailsParamsList(productDetailsParamsList)
                          .build()
          handlePaywallEvent(
                  NativePaywallEventInfo(
                          PaywallEventType.TRANSACTION_START,
                          paywallName,
                          paywallTrigger,
                          purchasedSubscription,
                          "",
                          null
                  )
          )
          val result = billingClient.launchBillingFlow(activity, billingFlowParams)
          Log.d(tag, "launchPurchaseFlow result $result")
          return
        }
      }
    }
    throw NoSuchElementException("Collection contains no element matching the predicate.")
  }

  /**
   * Pro state or the cached offline flag gives ACTIVE; without them, UNKNOWN while the client is
   * unbuilt, disconnected or still awaiting purchase answers, else INACTIVE. Example: cached flag
   * true with no connection gives ACTIVE.
   */
  override fun subscriptionStatus(): SubStatus {
    val isActive = currentProState().subActive
    if (isActive || offlineSubscriptionPro == true) {
      return SubStatus.ACTIVE
    }
    if (!::billingClient.isInitialized || !billingClient.isReady || !purchasesQueried) {
      return SubStatus.UNKNOWN
    }
    return SubStatus.INACTIVE
  }

  /**
   * ACTIVE also sets forcedByApp, so later empty purchase queries keep the user pro; UNKNOWN and
   * INACTIVE both store non-active without clearing that flag or touching the offline cache.
   */
  override fun updateSubscriptionStatus(value: SubStatus, reason: ProReason) {
    val newStatus =
        when (value) {
          SubStatus.UNKNOWN -> currentProState().copy(subActive = false)
          SubStatus.ACTIVE -> {
            forcedByApp = true
            currentProState().copy(subActive = true)
          }
          SubStatus.INACTIVE -> currentProState().copy(subActive = false)
        }
    updateProStatus(newStatus, reason)
  }

  fun usingPaywallName(name: String) {
    paywallName = name
  }

  fun usingPaywallTrigger(trigger: String) {
    paywallTrigger = trigger
  }
}
