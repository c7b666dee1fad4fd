/*
 * Runs the app's main screen: one toggle button connects or disconnects a WireGuard tunnel through
 * the shared VpnWorker, alongside a navigation drawer, interstitial ads, an in-app purchase that
 * removes ads and an in-app review prompt. onCreate sets everything up in order: ads and billing
 * start, a Handler is installed to receive tunnel state messages, running tunnels are checked, the
 * device is registered with the backend if no DeviceId is stored, and then the toggle click
 * handler is attached. A connect goes through the VPN permission check, then
 * DeviceConfig.setupTunnelAPI, then vpnWorker.toggleVPN, with a pulse animation while it waits.
 * The flags isToggleBtnLocked, isRegistering and connecting are shared by these asynchronous
 * callbacks and block repeated taps, while onResume and onStop start and stop a statistics refresh
 * that runs once per second.
 */
package fr.dratelor

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetailsParams
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.jsramraj.flags.Flags
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics

import fr.dratelor.databinding.ActivityMainBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import java.util.ArrayList
import java.util.HashMap

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in loadReviewDialog and dereferenced with !! in launchReview, so launchReview can
     * only run after loadReviewDialog has run.
     */
    var manager: ReviewManager? = null
    /**
     * Stays uninitialized until the review-flow request succeeds; the disconnect path checks
     * isInitialized before it launches the review.
     */
    private lateinit var reviewInfo: ReviewInfo
    /**
     * Holds at most one loaded interstitial; onAdLoaded sets it and a failed load clears it.
     */
    private var mInterstitialAd: InterstitialAd? = null

    lateinit var drawer:DrawerLayout
    lateinit var category:View

    private lateinit var binding: ActivityMainBinding

    /**
     * Becomes true only after a load attempt fails, so showInter starts a new load just in that
     * case and never while a load is still pending.
     */
    var shouldLoadInter=false

    /**
     * Clears shouldLoadInter before requesting, so showInter won't start a second load while this
     * one is in flight. When an ad loads, its dismiss callback calls loadInter again, and the new
     * ad replaces mInterstitialAd once it arrives.
     */
    fun loadInter(){
        shouldLoadInter=false
        InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                shouldLoadInter=true
                Log.i("tag1", adError.message)
                mInterstitialAd = null
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                mInterstitialAd = interstitialAd
                mInterstitialAd?.fullScreenContentCallback=object : FullScreenContentCallback(){
                    override fun onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent()
                        loadInter()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        super.onAdFailedToShowFullScreenContent(adError)
                    }

                    override fun onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent()
                    }
                }
                Log.i("tag1", "onAdLoaded")
            }
        })
    }

    /**
     * Returns at once when the removeAds preference equals 1. If an ad is held it is shown;
     * otherwise a reload starts only when the last load failed, so a call made while a load is
     * pending shows nothing.
     */
    fun showInter(){

        if (prefloader.LoadPref("removeAds", this) == 1) {
            return
        }

        if(mInterstitialAd!=null){
            mInterstitialAd?.show(this)
        }else{
            if(shouldLoadInter){
                loadInter()
            }
        }
    }

    /**
     * Must run after setContentView because it looks views up by id, and it assigns the lateinit
     * drawer and category that openCloseDrawer uses. Each menu selection runs its action, closes
     * the drawer and returns true to mark the item handled.
     */
    fun initDrawer(){
        drawer = findViewById(R.id.drawer_layout);
        category = findViewById<View>(R.id.category);
        val toggle = ActionBarDrawerToggle(this, drawer, R.string.app_name, R.string.app_name)
        drawer.addDrawerListener(toggle)
        toggle.syncState()
        val navigationView = findViewById<NavigationView>(R.id.navigation_view)
        navigationView.setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_rate->{
                    rateUs()
                }
                R.id.nav_share->{
                    // Any failure to start the share chooser is swallowed, so the drawer still
                    // closes normally.
                    try {
                        val sendIntent = Intent()
                        sendIntent.action = Intent.ACTION_SEND
                        sendIntent.type = "text/plain"
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "share app")
                        sendIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            "Download Open VPN Now https://play.google.com/store/apps/details?id=fr.dratelor"
                        )
                        startActivity(Intent.createChooser(sendIntent, "choose one"))
                    } catch (_: Exception) {
                    }
                }
                R.id.nav_policy->{
                    // The policy address comes from a string resource and is opened with any app
                    // that can view it.
                    val uri: Uri = Uri.parse(resources.getString(R.string.privacy_policy_link))
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                }
                R.id.nav_helpus->{
                    // ACTION_SENDTO with mailto: data limits the chooser to email apps; a missing
                    // handler gets its own toast and any other exception gets a generic one.
                    val i = Intent(Intent.ACTION_SENDTO)
                    i.data = Uri.parse("mailto:")
                    i.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
                    i.putExtra(Intent.EXTRA_SUBJECT, "")
                    i.putExtra(Intent.EXTRA_TEXT, "")
                    try {
                        startActivity(Intent.createChooser(i, "send mail"))
                    } catch (ex: ActivityNotFoundException) {
                        Toast.makeText(this, "No mail app found!!!", Toast.LENGTH_SHORT).show()
                    } catch (ex: Exception) {
                        Toast.makeText(this, "Unexpected Error!!!", Toast.LENGTH_SHORT).show()
                    }
                }

            }
            drawer.closeDrawer(GravityCompat.START)
            return@setNavigationItemSelectedListener true
        }

        // The category view acts as the menu button and toggles the drawer.
        category.setOnClickListener {
            openCloseDrawer()
        }

    }

    /**
     * Tries the market: scheme first so the store app opens directly, and falls back to the
     * store's web page when no activity handles that scheme. The flags keep the store page out of
     * this task's back stack and open it as a separate document.
     */
    protected fun rateUs() {
        val uri: Uri = Uri.parse("market://details?id=" + packageName)
        val goToMarket =
            Intent(Intent.ACTION_VIEW, uri)
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        )
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                )
            )
        }

    }

    /**
     * Opens or closes the start-side drawer with animation, depending on its current state;
     * initDrawer must have run first.
     */
    fun openCloseDrawer(){
        if(drawer.isDrawerOpen(GravityCompat.START)){
            drawer.closeDrawer(GravityCompat.START,true)
        }else{
            drawer.openDrawer(GravityCompat.START,true)
        }

    }

    private lateinit var billingClient: BillingClient

    /**
     * Product id read from R.string.sku in initBilling; callInAppRemoveAds and checkIfIapWasMade
     * both compare purchases against it.
     */
    var sku:String = ""

    /**
     * Builds the billing client with a listener that receives the results of launchBillingFlow,
     * then connects. Only an OK response with a purchase list changes state; canceled, already
     * owned and other codes are just logged. When setup reports OK, existing purchases are checked
     * so the ad-free state comes back after a reinstall.
     */
    fun initBilling(){
        sku=getString(R.string.sku)
        billingClient=BillingClient.newBuilder(this)
            .setListener { responseCode, purchases ->
                Log.e("billingT","onPurchasesUpdated "+responseCode);

                if (responseCode == BillingClient.BillingResponse.OK
                    && purchases != null
                ) {
                    Log.e("billingT","purchase was made , thanks");
                    // Runs once per purchase in the list, so the flag is written and a restart
                    // dialog shown for each one.
                    for (purchase in purchases) {
                        Log.e("billingT","purchase "+purchase.sku);
                        prefloader.SavePref("removeAds","1",this)
                        showPurchasedDialog()
                    }
                } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                    Log.e("billingT","purchase canceled");
                } else if(responseCode==BillingClient.BillingResponse.ITEM_ALREADY_OWNED){
                    Log.e("billingT","item already owned");
                }else {
                    Log.e("billingT","purchase error");
                }
            }
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResponseCode: Int) {
                Log.e("billingT","onBillingSetupFinished  "+billingResponseCode);
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    checkIfIapWasMade()
                }
            }
            override fun onBillingServiceDisconnected() {
                Log.e("billingT","onBillingServiceDisconnected");
                Log.e("billingT","onBillingServiceDisconnected");
            }
        })
    }

    /**
     * Reads the cached in-app purchases synchronously; any purchase matching sku stores
     * removeAds=1 and hides the remove-ads button. The range 0..size-1 is empty when the list is
     * empty, so nothing happens then.
     */
    fun checkIfIapWasMade(){
        val purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        val purchasesList = purchases.purchasesList
        for(i in 0..(purchasesList.size-1)){
            if(sku==purchasesList[i].sku){
                Log.e("billingT","purchase history "+purchasesList[i].sku);
                prefloader.SavePref("removeAds","1",this)
                binding.removeAds.visibility=View.GONE
            }
        }
    }

    /**
     * The width is set after show() to 80% of Uscreen.width, so a width of 1080 gives 864. Restart
     * finishes this activity and opens SplashActivity, which rebuilds the app with the new
     * removeAds value.
     */
    private fun showPurchasedDialog(){
        val dialog= Dialog(this)
        dialog.setContentView(R.layout.purchase_finished)
        Uscreen.Init(this)
        dialog.show()
        dialog.findViewById<View>(R.id.bg).layoutParams.width=(Uscreen.width*0.8f).toInt()
        dialog.findViewById<View>(R.id.restart).setOnClickListener {
            dialog.dismiss()
            finish()
            startActivity(Intent(this,SplashActivity::class.java))
        }
    }

    var vibrator: Vibrator? = null

    /**
     * Shared instance from MyApplication, so the tunnel and isVpnRunning outlive this activity
     * when it is recreated.
     */
    var vpnWorker: VpnWorker = MyApplication.vpnWorker

    /**
     * Loop condition for the statistics coroutine started in onResume; onStop clears it, and the
     * loop exits after its current one-second delay.
     */
    private var statsTimerActive = true

    /**
     * Callbacks stored by permissionSetup and invoked by the activity-result launcher when the
     * system VPN consent screen returns.
     */
    private var onPermissionError: () -> Unit = {}
    private var onPermissionPass: () -> Unit = {}

    /**
     * Main.immediate runs a launched block at once when the caller is already on the main thread;
     * refreshTunnelStates uses this scope.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(Job() + Dispatchers.Main.immediate)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // May be null; vibrate checks for that before use.
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator?
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initDrawer()
        // Interstitials are only requested while removeAds is not 1.
        if(prefloader.LoadPref("removeAds",this)!=1){
            loadInter()
        }
        // Flags is initialised here because connected() calls Flags.forCountry.
        Flags.init(applicationContext)

        initBilling()
        if(prefloader.LoadPref("removeAds",this)==1){
            binding.removeAds.visibility=View.GONE
        }
        binding.removeAds.setOnClickListener {
            callInAppRemoveAds()
        }

        // Created on the main thread, so messages are handled there. Only messages with MsgCommand
        // "NewTunnelState" and a non-null State are forwarded to tunnelStateChanged; all others
        // are ignored.
        val mMessageHandler: Handler = @SuppressLint("HandlerLeak")
        object : Handler() {
            override fun handleMessage(msg: Message) {
                val data = msg.data
                val msgCommand = data.getString("MsgCommand")
                if (msgCommand == "NewTunnelState") {
                    val state = data.getString("State")
                    if (state != null) {
                        Log.d("MainActivity Handler", state)
                        tunnelStateChanged(state)
                    }
                }
            }
        }

        // Gives the tunnel this handler so its state changes reach the screen; when tunnel is
        // null, no handler is set.
        vpnWorker.tunnel?.setMHandler(mMessageHandler)

        // Runs asynchronously and can mark the screen connected after onCreate returns.
        refreshTunnelStates()

        // Registers when no DeviceId is stored. The toggle stays locked meanwhile, so taps only
        // show the wait toast, and isRegistering prevents a second request. Both outcomes unlock
        // the toggle and reset the status; on success, reloadConfig picks up the DeviceId that
        // registerDeviceAPI saved.
        if (DeviceConfig.DeviceId == "" && !isRegistering) {
            isRegistering = true
            isToggleBtnLocked = true
            binding.deviceStatus.text = "PROVISIONING DEVICE.."
            registerDeviceAPI(onRegistered = {
                DeviceConfig.reloadConfig()
                isToggleBtnLocked = false
                isRegistering = false

                binding.deviceStatus.text = "TAP TO CONNECT"
            }, onError = {
                isToggleBtnLocked = false
                isRegistering = false
                binding.deviceStatus.text = "TAP TO CONNECT"
            })
        }

        // The lock is taken before any asynchronous work, and every path must release it:
        // connectOnly success or error, permission denial, or the immediate disconnect below.
        binding.vpnToggleBtn.setOnClickListener {
            if (!isToggleBtnLocked) {
                isToggleBtnLocked = true

                if (!vpnWorker.isVpnRunning) {
                    binding.deviceStatus.text = "PROVISIONING.."

                    // When permission passes, connectOnly runs and releases the lock once tunnel
                    // setup finishes; when it is denied, the lock is released here and the UI
                    // reset.
                    permissionSetup(onPermissionPassArg = {
                        connectOnly()
                    }, onPermissionErrorArg = {
                        Toast.makeText(
                            applicationContext,
                            "VPN Permission must be granted for App to Work",
                            Toast.LENGTH_SHORT
                        ).show()
                        isToggleBtnLocked = false
                        disconnected()
                    })
                } else {


                    // The disconnect is handled synchronously: the UI is reset, then an
                    // interstitial is offered, and the review flow launches if review info was
                    // obtained earlier.
                    vpnWorker.disconnectVPN()
                    isToggleBtnLocked = false
                    disconnected()

                    showInter()
                    if (::reviewInfo.isInitialized) {
                        launchReview(reviewInfo)
                    }

                }
            } else {
                Toast.makeText(
                    applicationContext,
                    "Getting Provisioned, Please wait!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        loadReviewDialog()

    }

    /**
     * Queries details for the single sku and launches the purchase flow for the matching entry;
     * the outcome arrives at the listener set in initBilling. A non-OK response is only logged.
     */
    fun callInAppRemoveAds(){
        val skuList: MutableList<String> = ArrayList()
        skuList.add(sku)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

        billingClient.querySkuDetailsAsync(params.build()
        ) { responseCode, skuDetailsList ->
            if (responseCode == BillingClient.BillingResponse.OK&& skuDetailsList!=null) {
                for(details in skuDetailsList){
                    val price = details.price
                    if (sku==details.sku) {
                        Log.e("billingT","$price price is "+price);
                        val flowParams: BillingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(details)
                            .build()
                        billingClient.launchBillingFlow( this, flowParams)
                    }
                }
            }
            Log.e("billingT","onSkuDetailsResponse $responseCode");
            BillingFlowParams.newBuilder().setSkuDetails(null).build()
        }
    }

    /**
     * Set while a register-device request is in flight, so onCreate won't send a second one.
     */
    private var isRegistering = false

    /**
     * Blocks toggle taps while a connect or registration is pending.
     */
    private var isToggleBtnLocked = false

    /**
     * Used when setup reports the device as unregistered: it registers again, then retries
     * connectOnly. On success the toggle lock stays held, because connectOnly releases it.
     */
    private fun registerAndConnect(){
        isRegistering = true
        binding.deviceStatus.text = "PROVISIONING DEVICE.."
        registerDeviceAPI(onRegistered = {
            DeviceConfig.reloadConfig()

            isRegistering = false
            connectOnly()
        }, onError = {
            isToggleBtnLocked = false
            isRegistering = false
            binding.deviceStatus.text = "TAP TO CONNECT"
        })
    }

    /**
     * Sets connecting before starting the timer so its ticks pulse the button. On success it turns
     * the tunnel on, records the connect time for the duration display, vibrates and shows the
     * connected state. On error it stops the timer and toasts the message; "Device Unregistered"
     * triggers a re-registration and retry, and any other error unlocks the toggle.
     */
    public fun connectOnly() {

        binding.deviceStatus.text = "CONNECTING.."

        connecting = true

        connecting()

        DeviceConfig.setupTunnelAPI(applicationContext, onSuccess = {
            connecting = false
            vpnWorker.toggleVPN()
            isToggleBtnLocked = false
            MyApplication.connectedTime = System.currentTimeMillis();
            vibrate()
            connected()
        }, onError = {
            connecting = false
            animationTimer.cancel()

            Toast.makeText(applicationContext, it, Toast.LENGTH_SHORT).show()

            if (it == "Device Unregistered") {
                registerAndConnect()
            } else {
                isToggleBtnLocked = false
                binding.deviceStatus.text = "TAP TO CONNECT"
            }
        })

    }

    /**
     * Read by animationTimer.onTick to decide whether to pulse.
     */
    private var connecting=false;

    /**
     * The accent tint marks the pending state until connected() or disconnected() replaces it.
     */
    fun connecting(){
        animationTimer.start()
        binding.onIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), android.graphics.PorterDuff.Mode.SRC_IN);
    }

    var grow=false;

    /**
     * Switches the target scale between 1.06 and 0.9 on each call, so consecutive ticks make the
     * icon swell and shrink; 990 ms keeps each animation inside the 1000 ms tick.
     */
    fun animateImg(){
        val scale=if(grow) 1.06f else 0.9f
        binding.onIcon.animate().scaleX(scale).scaleY(scale).setDuration(990).start()
        grow=!grow
    }

    /**
     * Resets the button to 0.8 scale and full opacity, then grows it to 1.5 while fading it to 0
     * over 990 ms, which gives one ripple per tick. A cancelled ripple is put back to 0.8 scale.
     */
    fun animateCircle(){
        Log.e("tag1","animate circle");
        animateImg()
        binding.vpnToggleBtn.scaleX=0.8f;
        binding.vpnToggleBtn.scaleY=0.8f;
        binding.vpnToggleBtn.alpha=1f;
        binding.vpnToggleBtn.animate().scaleX(1.5f).scaleY(1.5f).alpha(0f).setDuration(990).setListener(object : AnimatorListenerAdapter(){
            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                binding.vpnToggleBtn.scaleX=0.8f;
                binding.vpnToggleBtn.scaleY=0.8f;
                Log.e("tag1","glow cancel");
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                Log.e("tag1","glow end");
            }
        }).start()
    }

    /**
     * Stops the pulse timer, switches the icon to disconnect, shows the stats panel and fills the
     * node location and IP from DeviceConfig. Exceptions from the flag lookup are ignored, so the
     * flag icon keeps its previous image.
     */
    fun connected(){

        animationTimer.cancel()

        binding.vpnToggleBtn.setImageResource(R.drawable.ic_disconnect_24)
        binding.deviceStatus.text = "CONNECTED"
        binding.tunnelStatsLayout.visibility = View.VISIBLE
        binding.vpnNodeLocation.text = DeviceConfig.Location
        binding.internetIpAddr.text = DeviceConfig.NodeIpAddr
        try{
            val flagDrawable = Flags.forCountry(DeviceConfig.FlagUrl)
            binding.flagIcon.setImageDrawable(flagDrawable)
        }catch (_:Exception){
        }

        // An orange background tint marks the connected state; disconnected() restores white.
        ViewCompat.setBackgroundTintList(
            binding.vpnBtn,
            ColorStateList.valueOf(Color.parseColor("#FFA726"))
        )
        binding.onIcon.setColorFilter(Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * Resets the icon, status text, stats panel and tints to the idle look; it does not touch the
     * animation timer.
     */
    fun disconnected(){
        binding.vpnToggleBtn.setImageResource(R.drawable.ic_connect_24)
        binding.deviceStatus.text = "DISCONNECTED"
        binding.tunnelStatsLayout.visibility = View.GONE
        ViewCompat.setBackgroundTintList(
            binding.vpnBtn,
            ColorStateList.valueOf(Color.parseColor("#ffffff"))
        )
        binding.onIcon.setColorFilter(Color.parseColor("#000000"), android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * Resyncs the UI with isVpnRunning, since the tunnel may have changed while the screen was
     * away. Each resume launches a new polling loop in lifecycleScope that refreshes stats every
     * 1000 ms until onStop clears the flag.
     */
    override fun onResume() {
        super.onResume()
        if (vpnWorker.isVpnRunning) {
            connected()
        }else{
            disconnected()
        }

        statsTimerActive = true
        lifecycleScope.launch {
            while (statsTimerActive) {
                updateTunnelStats()
                delay(1000)
            }
        }

    }

    override fun onStop() {
        statsTimerActive = false
        super.onStop()
    }

    /**
     * Does nothing when the VPN isn't running. It reads the byte totals for the shared tunnel from
     * the backend, formats them with vpnWorker.formatBytes and shows the time since connectedTime.
     * Exceptions are swallowed so the polling loop keeps going.
     */
    private suspend fun updateTunnelStats() {
        if (vpnWorker.isVpnRunning) {

            try{
                val backend = MyApplication.getBackend()
                val statistics: Statistics = backend.getStatistics(vpnWorker.tunnel)

                binding.txBytes.text = vpnWorker.formatBytes(statistics.totalTx())
                binding.rxBytes.text = vpnWorker.formatBytes(statistics.totalRx())

                binding.durationTv.text = toTime(System.currentTimeMillis() - MyApplication.connectedTime)
            }catch (e:Exception){

            }

        }
    }

    /**
     * Counts down 1000000 ms in 1000 ms steps, about 1000 ticks or roughly 16.7 minutes, so it
     * works as a repeating one-second timer. It pulses only while connecting is true; connecting()
     * starts it, and connected() or a setup error cancels it.
     */
    var animationTimer: CountDownTimer = object : CountDownTimer(1000000, 1000) {

        override fun onTick(millisUntilFinished: Long) {
            if(connecting){
                animateCircle()
            }
        }

        override fun onFinish() {
            Log.e("tag1","animationTimer finish")
        }
    }

    // Formats a duration as HH:mm:ss; hours wrap at 24
    fun toTime(durationInMillis: Long): String {
        // For example, 3723000 ms is 3723 s, which gives second 3, minute 2 and hour 1, formatted
        // as "01:02:03".
        var second = durationInMillis / 1000 % 60
        var minute = durationInMillis / (1000 * 60) % 60
        var hour = durationInMillis / (1000 * 60 * 60) % 24

        return String.format("%02d:%02d:%02d", hour, minute, second)
    }

    /**
     * prepare returns an intent only when VPN consent has not been granted yet. In that case the
     * callbacks are stored, replacing earlier ones, and the consent screen is launched; otherwise
     * the pass callback runs at once.
     */
    private fun permissionSetup(onPermissionPassArg:()->Unit={},onPermissionErrorArg:()->Unit={}) {
        lifecycleScope.launch {
            val intent = GoBackend.VpnService.prepare(this@MainActivity)

            if (intent != null) {
                onPermissionPass = onPermissionPassArg
                onPermissionError = onPermissionErrorArg
                permissionActivityResultLauncher.launch(
                    intent
                )
            } else {
                onPermissionPassArg()
            }
        }
    }

    /**
     * Registered in a property initializer, so it exists before the activity starts, which the
     * Activity Result API requires. RESULT_OK means the user accepted the VPN consent.
     */
    private val permissionActivityResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            onPermissionPass()
        } else {
            onPermissionError()
        }
    }

    /**
     * Keeps isVpnRunning in step with messages from the tunnel; state strings other than "UP" and
     * "DOWN" are ignored.
     */
    private fun tunnelStateChanged(newState: String){
        if (newState == "UP") {
            vpnWorker.isVpnRunning = true
            connected()
        } else if (newState == "DOWN") {
            vpnWorker.isVpnRunning = false
            disconnected()
        }
    }

    /**
     * Fetches running tunnel names on the IO dispatcher and then resumes on the main thread. If
     * the app's fixed tunnel name is among them, the screen is marked connected, so a tunnel
     * started before this activity shows correctly. Failures are only logged.
     */
    private fun refreshTunnelStates() {
        coroutineScope.launch {
            try {
                val runningTunnels = withContext(Dispatchers.IO) {
                    MyApplication.getBackend().runningTunnelNames
                }

                Log.e("MainActivity Running Tunnels", runningTunnels.toString())

                for (runningTunnel in runningTunnels) {
                    if (runningTunnel == "NowVPN Network") {
                        vpnWorker.isVpnRunning = true
                        connected()
                    }
                }
            } catch (e: Exception) {
                Log.e("MainActivity", Log.getStackTraceString(e))
            }
        }
    }

    /**
     * Posts a register-device request that carries the stored messaging token. When the response
     * has success true, the deviceId is saved with commit(), which writes synchronously, before
     * onRegistered runs, so reloadConfig can read it. A false success toasts the server's msg, and
     * network errors toast a generic failure; both then call onError.
     */
    private fun registerDeviceAPI( onRegistered: () -> Unit = {},
                                   onError: () -> Unit = {} ){

        val tokenFCM = DeviceConfig.sharedPref?.getString("MsgToken", "")!!

        val params = JSONObject()

        params.put("method", "register-device")
        params.put("MsgToken", tokenFCM)

        val postRequest = object :
            JsonObjectRequest(
                Request.Method.POST, "https://core.service.example/device/vpn", params,
                Response.Listener { response ->

                    if (response.getBoolean("success")){

                        Toast.makeText(applicationContext, "Welcome to NowVPN, Your device is ready!",Toast.LENGTH_SHORT).show()

                        val editor = DeviceConfig.sharedPref?.edit()
                        editor?.putString("DeviceId", response.getString("deviceId"))
                        editor?.commit()

                        onRegistered()
                    }else {
                        Toast.makeText(applicationContext, response.getString("msg"),Toast.LENGTH_SHORT).show()
                        onError()
                    }
                },
                Response.ErrorListener{
                    println("Register Device API Error")
                    Toast.makeText(applicationContext, "Network Problem. Device Registration Failed!",Toast.LENGTH_SHORT).show()
                    onError()
                }){
            override fun getHeaders(): MutableMap<String, String> {

                var params: MutableMap<String, String> = HashMap()
                params["Device-Type"] = "android"
                params["Device-Id"] = ""
                params["Client-Version"] = DeviceConfig.appVersion
                params["Content-Type"] = "application/json"
                return params
            }
        }

        // A 15000 ms timeout with 0 retries and no backoff means one attempt, after which the
        // error listener runs.
        postRequest.setRetryPolicy(
            DefaultRetryPolicy(
                15000,
                0,
                0f
            )
        )

        // Queued on the VolleyHTTP singleton; Volley delivers the listeners on the main thread, so
        // they can update views directly.
        VolleyHTTP.getInstance(applicationContext).addToRequestQueue(postRequest);

    }

    /**
     * A 300 ms one-shot vibration; API levels before O use the older duration-only overload.
     */
    fun vibrate() {
        if(vibrator==null){
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator!!.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator!!.vibrate(300);
        }
    }

    /**
     * Requests review info up front so it is ready when the user disconnects; it is stored only on
     * success, so reviewInfo can stay uninitialized.
     */
    fun loadReviewDialog() {
        this.manager = ReviewManagerFactory.create(this@MainActivity)
        val manager = ReviewManagerFactory.create(this@MainActivity)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task: @JvmSuppressWildcards Task<ReviewInfo> ->
            if (task.isSuccessful) {
                reviewInfo = task.result
            }
        }
    }

    /**
     * Needs manager and reviewInfo to be set; the completion listener only logs, and nothing else
     * depends on the result.
     */
    fun launchReview(reviewInfo: ReviewInfo?) {
        Log.e("tag1","launchReview")
        val flow = manager!!.launchReviewFlow(this@MainActivity, reviewInfo!!)
        flow.addOnCompleteListener { task: @JvmSuppressWildcards Task<Void?> ->
            Log.e("tag1","review completed "+task)
        }
    }

}
