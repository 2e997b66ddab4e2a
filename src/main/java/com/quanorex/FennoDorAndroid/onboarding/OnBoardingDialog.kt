/*
 * Shows onboarding as a full-screen dialog: a Compose pager built from the pages in the
 * OnBoardingUtility config, with a dot indicator and one button that moves to the next page or, on
 * the last page, closes the dialog. All colours, texts, the corner radius and the page layout type
 * come from that shared config, read again on each composition. Closing the dialog by any route
 * reaches onDismiss, which starts the purchase flow with the after-onboarding placement. That
 * flow's callback sends an analytics event and only then calls onDone. showDialog must store the
 * callback in the companion before building the dialog, because a recreated instance gets onDone
 * only through the constructor default.
 */
package com.quanorex.FennoDorAndroid.onboarding

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.quanorex.FennoDorAndroid.R
import com.quanorex.FennoDorAndroid.analytics.AnalyticsEvent
import com.quanorex.FennoDorAndroid.analytics.AnalyticsUtils
import com.quanorex.FennoDorAndroid.general.utils.NoRipple
import com.quanorex.FennoDorAndroid.monetization.UserSubStatus
import com.quanorex.FennoDorAndroid.monetization.model.PlacementCheckAction
import kotlinx.coroutines.launch

/**
 * onDone is nullable; when set, it runs only after the post-onboarding purchase flow reports back
 * (see onDismiss). A dialog the fragment manager recreates, e.g. on rotation, takes the onDone of
 * the last one shown.
 */
class OnBoardingDialog(val onDone: (() -> Unit)? = shownOnDone) : DialogFragment() {
    companion object {
        /**
         * Private, so only this file writes it: each showDialog call replaces it, and nothing here
         * resets it after the dialog closes.
         */
        private var shownOnDone: (() -> Unit)? = null

        /**
         * The tag is the simple name of the companion object's class, so every dialog shown
         * through here uses the same tag.
         */
        fun showDialog(
            supportFragmentManager: FragmentManager,
            onDone: (() -> Unit)?,
        ) {
            // This is stored before the constructor call so that an instance the fragment manager
            // later rebuilds with no arguments gets this same callback as its default onDone.
            shownOnDone = onDone
            val dialog = OnBoardingDialog(onDone)
            dialog.show(supportFragmentManager, this::class.java.simpleName)
        }
    }
    
    /**
     * The pager and the bottom row share pagerState: the indicator and the button label both
     * follow currentPage. The button calls onDismiss only when the pager is on the last page; on
     * any other page it scrolls forward.
     */
    @Composable
    fun OnBoardingContent(
        pages: List<OnboardingPageModel>,
        onDismiss: () -> Unit,
    ) {
        // The page count is read from pages.size through the lambda, so the pager always has
        // exactly as many pages as the list passed in.
        val pagerState = rememberPagerState(pageCount = { pages.size })
        // Recomputed on every recomposition. For example, with 3 pages pageCount is 3, and this is
        // true only while currentPage is 2.
        val isLastPage = pagerState.currentPage == pagerState.pageCount - 1
        // The scope belongs to this composition, so a scroll started from a click is cancelled if
        // the content leaves composition.
        val coroutineScope = rememberCoroutineScope()
        
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // weight(1f) gives the pager all the height the bottom row leaves free, which keeps
            // the row at the bottom.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.weight(1f),
            ) { page ->
                val onboardingType = OnBoardingUtility.getInstance().config.onboardingType
                // Every page uses the one layout type from the config; the type is not stored per
                // page.
                when (onboardingType) {
                    OnBoardingUiConfig.OnBoardingType.TITLE_IMAGE_DESCRIPTION -> OnBoardingPage(pages[page])
                    OnBoardingUiConfig.OnBoardingType.IMAGE_EXPANDED_AND_MODAL -> OnBoardingPageWithModal(pages[page])
                }
            }
            
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                PageIndicator(
                    count = pages.size,
                    currentPage = pagerState.currentPage,
                    modifier = Modifier.padding(vertical = 16.dp)
                )
                
                Button(
                    onClick = {
                        if (isLastPage) {
                            onDismiss()
                        } else {
                            // animateScrollToPage is a suspend function, so it needs a coroutine;
                            // a click handler cannot call it directly.
                            coroutineScope.launch {
                                pagerState.animateScrollToPage(pagerState.currentPage + 1)
                            }
                        }
                    },
                    modifier = Modifier
                        .animateContentSize(),
                    shape = OnBoardingUtility.getInstance().config.buttonCornerRadiusDp()
                        ?.let {
                            // Used only when the config gives a radius; a null radius falls back
                            // to the default button shape. toInt drops any fractional part, so
                            // 12.7 becomes 12 dp.
                            RoundedCornerShape(it.toInt().dp)
                        }
                        ?: ButtonDefaults.shape,
                    colors = ButtonColors(
                        containerColor = colorResource(OnBoardingUtility.getInstance().config.accentColorRes()),
                        contentColor = colorResource(OnBoardingUtility.getInstance().config.buttonContinueTextColorRes()),
                        disabledContainerColor = colorResource(OnBoardingUtility.getInstance().config.accentColorRes()),
                        disabledContentColor = colorResource(OnBoardingUtility.getInstance().config.accentColorRes())
                    )
                ) {
                    // The label fades between the next and continue texts when isLastPage changes,
                    // rather than switching at once.
                    Crossfade(
                        targetState = isLastPage,
                        label = "ButtonTextCrossfade"
                    ) { isLastPageTarget ->
                        Text(
                            text = if (isLastPageTarget)
                                        getString(OnBoardingUtility.getInstance().config.getContinueSlideButtonText())
                                    else
                                        getString(OnBoardingUtility.getInstance().config.getNextSlideButtonText()),
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.bodyLarge
                                .copy(fontWeight = FontWeight.Bold)
                        )
                    }
                }
            }
        }
    }
    
    /**
     * Stacks the title, a square image and an optional description. SpaceBetween puts the title at
     * the top and the last child at the bottom.
     */
    @Composable
    fun OnBoardingPage(page: OnboardingPageModel) {
        val context = LocalContext.current
        // Converts the screen width in pixels to dp. For example, 1080 px at a density of 2.625
        // gives about 411 dp.
        val imageWidth = with(LocalDensity.current) {
            context.resources.displayMetrics.widthPixels.toDp()
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(10.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(page.titleRes),
                modifier = Modifier.padding(bottom = 8.dp),
                color = colorResource(OnBoardingUtility.getInstance().config.titleColor()),
                style = MaterialTheme.typography.headlineMedium
                    .copy(fontWeight = FontWeight.Bold),
                textAlign = TextAlign.Center
            )
            
            // The image is square, with each side equal to the full screen width in dp.
            Image(
                painter = painterResource(page.getImageRes()),
                contentDescription = null,
                modifier = Modifier.size(1f * imageWidth)
            )
            
            if (page.hasDescription()) {
                Text(
                    text = stringResource(page.getDescriptionRes()),
                    modifier = Modifier.padding(bottom = 14.dp),
                    color = colorResource(OnBoardingUtility.getInstance().config.textColorRes()),
                    style = MaterialTheme.typography.bodyLarge
                        .copy(fontWeight = FontWeight.Bold),
                    textAlign = TextAlign.Center
                )
            } else {
                // This keeps three children in the column. With only two, SpaceBetween would push
                // the image to the bottom instead of leaving it between the title and the bottom
                // edge.
                Spacer(modifier = Modifier.size(1.dp))
            }
            
        }
    }
    
    /**
     * Shows the image cropped to fill the width and all spare height, with a rounded card of title
     * and description under it. The card is shifted up by 20 dp so that it overlaps the image's
     * lower edge.
     */
    @Composable
    fun OnBoardingPageWithModal(page: OnboardingPageModel) {
        Column(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(page.getImageRes()),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentScale = ContentScale.Crop
            )
            Surface(
                modifier = Modifier.offset(y = (-20).dp),
                shape = RoundedCornerShape(24.dp),
                color = colorResource(OnBoardingUtility.getInstance().config.bgColorRes())
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(page.titleRes),
                        modifier = Modifier.padding(top = 8.dp, bottom = 14.dp),
                        color = colorResource(OnBoardingUtility.getInstance().config.titleColor()),
                        style = MaterialTheme.typography.headlineMedium
                            .copy(fontWeight = FontWeight.Bold),
                        textAlign = TextAlign.Center
                    )
                    
                    if (page.hasDescription()) {
                        Text(
                            text = stringResource(page.getDescriptionRes()),
                            modifier = Modifier.padding(bottom = 8.dp),
                            color = colorResource(OnBoardingUtility.getInstance().config.textColorRes()),
                            style = MaterialTheme.typography.bodyLarge
                                .copy(fontWeight = FontWeight.Bold),
                            textAlign = TextAlign.Center
                        )
                    } else {
                        Spacer(modifier = Modifier.size(1.dp))
                    }
                }
            }
        }
    }
    
    /**
     * Draws one dot per page. The dot for currentPage is 12 dp in the accent colour; all others
     * are 8 dp in the unselected colour. For example, with count 4 and currentPage 1, the second
     * dot is the large one.
     */
    @Composable
    fun PageIndicator(
        count: Int,
        currentPage: Int,
        modifier: Modifier = Modifier
    ) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            repeat(count) { iteration ->
                val size by animateDpAsState(if (currentPage == iteration) 12.dp else 8.dp, label = "IndicatorSizeAnimation")
                val color by animateColorAsState(
                    if (currentPage == iteration) colorResource(OnBoardingUtility.getInstance().config.accentColorRes())
                    else colorResource(OnBoardingUtility.getInstance().config.indicatorUnselectedPageColor()),
                    label = "IndicatorColorAnimation"
                )
                
                Box(
                    modifier = Modifier
                        .size(size)
                        .clip(CircleShape)
                        .background(color)
                )
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set here, before the dialog is created, for the full-screen theme to
        // apply.
        setStyle(STYLE_NORMAL, R.style.Theme_SmFlowLib_FullScreenDialog)
        // onCreate also runs for a dialog the fragment manager recreates, so this event is sent
        // again after recreation.
        AnalyticsUtils.getInstance().sendEventParams(
            AnalyticsEvent.Builder()
                .name("ce_onboarding_appear")
                .build()
        )
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        return ComposeView(context).apply {
            setContent {
                // This runs inside the content lambda, so it sets the ComposeView's background
                // each time that root content is composed.
                setBackgroundColor(
                    context.getColor(OnBoardingUtility.getInstance().config.bgColorRes())
                )
                MaterialTheme {
                    NoRipple {
                        val screens = OnBoardingUtility.getInstance().config.pages
                        // Dismissing the dialog goes through the onDismiss override below. The
                        // button path and every other way of closing therefore lead to the same
                        // purchase flow.
                        OnBoardingContent(screens) { dialog?.dismiss() }
                    }
                }
            }
        }
    }
    
    /**
     * Runs on every dismissal, not only from the button, so closing the dialog any other way also
     * starts the purchase flow. If the fragment has no activity by then, nothing runs and onDone
     * is never called. A dialog closed with its state saved, as when its activity is recreated,
     * starts nothing: the recreated dialog does that when it is dismissed.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (isStateSaved) return
        activity?.run {
            // The purchase flow is shown on the activity's fragment manager, since this dialog is
            // already closing. The meaning of the final true argument is set by
            // launchPurchaseFlow.
            UserSubStatus.getInstance().launchPurchaseFlow(
                supportFragmentManager,
                PlacementCheckAction.afterOnboarding(),
                { purchaseSuccessful ->
                    AnalyticsUtils.getInstance().sendEventParams(
                        AnalyticsEvent.Builder()
                            .name("ce_splash_move_to_home")
                            .build()
                    )
                    // The purchaseSuccessful result is ignored: the event is sent and onDone is
                    // called whether or not a purchase happened.
                    onDone?.invoke()
                },
                true,
            )
        }
    }
}
