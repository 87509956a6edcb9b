/*
 * Chooses what the resolve screen shows inside an animated content transition: for each
 * ResolveUiState passed in, invoke picks the share detail view, a loading indicator or the link
 * input form. The class holds the resolve view model, six cloud view models, the app bar scroll
 * behavior and three MutableState holders for the typed link, the access code and whether that
 * code was edited. invoke reads these on every call rather than keeping its own state. Each branch
 * opens its own replace group on the composer and closes it before leaving, and every callback
 * handed down is cached in the composition and rebuilt only when the objects it captures change.
 */
package com.eldeza.app.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.network.model.ShareSession
import com.eldeza.app.ui.resolve.ShareDetailScreen
import com.eldeza.app.ui.viewmodel.BaiduCloudViewModel
import com.eldeza.app.ui.viewmodel.C139CloudViewModel
import com.eldeza.app.ui.viewmodel.Pan123CloudViewModel
import com.eldeza.app.ui.viewmodel.QuarkCloudViewModel
import com.eldeza.app.ui.viewmodel.ResolveUiState
import com.eldeza.app.ui.viewmodel.ResolveViewModel
import com.eldeza.app.ui.viewmodel.UCCoudViewModel
import com.eldeza.app.ui.viewmodel.XunleiCloudViewModel
import kotlin.jvm.functions.Function4

/**
 * AnimatedContent content lambda: renders ShareDetailScreen, LoadingContent or ResolveInputContent
 * depending on the resolve state.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class ResolveContentLambda(
    private val viewModel: ResolveViewModel,
    private val quarkCloudViewModel: QuarkCloudViewModel,
    private val xunleiCloudViewModel: XunleiCloudViewModel,
    private val baiduCloudViewModel: BaiduCloudViewModel,
    private val c139CloudViewModel: C139CloudViewModel,
    private val ucCloudViewModel: UCCoudViewModel,
    private val pan123CloudViewModel: Pan123CloudViewModel,
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val linkDelegate: MutableState<String>,
    private val pwdDelegate: MutableState<String>,
    private val pwdEditedDelegate: MutableState<Boolean>
) : Function4<AnimatedContentScope, ResolveUiState, Composer, Int, Unit> {

    /**
     * Called by the animation host with the target state s and the caller's change flags; changed
     * is forwarded, reshaped, only to ResolveInputContent.
     */
    public override operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        s: ResolveUiState,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(
            composer,
            "C:ResolveScreen.kt#fnyeyd"
        )
        // Trace start and end are guarded by the same check, so a trace section is opened only
        // while tracing runs and the matching end call at the bottom is skipped in the same case.
        if (isTraceInProgress()) {
            traceEventStart(
                1583959253,
                changed,
                -1,
                "com.eldeza.app.ui.screens.ResolveScreen.<anonymous>.<anonymous> (ResolveScreen.kt:187)"
            )
        }
        // Detail and Loading are matched explicitly; every other ResolveUiState subtype falls to
        // the input form, which also receives the state itself.
        when (s) {
            is ResolveUiState.Detail -> {
                // Each branch uses its own group key, so switching from one state to another
                // replaces the previous branch's slots instead of reusing them for different
                // content.
                composer.startReplaceGroup(1618521804)
                sourceInformation(
                    composer,
                    "200@8094L27,202@8200L28,188@7527L719"
                )
                val session: ShareSession = s.session
                val files: List<ShareFile> = s.files
                // Callbacks are remembered and recreated only when the view model instance changes
                composer.startReplaceGroup(1618539256)
                sourceInformation(composer, "CC(remember):ResolveScreen.kt#9igjgp")
                val backChanged: Boolean = composer.changedInstance(viewModel)
                val backModel: ResolveViewModel = viewModel
                val rememberedBack: Any? = composer.rememberedValue()
                // The stored lambda is kept only when the view model is the same instance and a
                // value has already been stored; otherwise a new lambda capturing the current
                // model replaces it. Example: on the first pass rememberedValue is Empty, so a
                // lambda is created; on a later pass with the same model the cached one is
                // returned.
                val onBackClick: () -> Unit =
                    if ((backChanged xor true) && rememberedBack !== Composer.Companion.Empty
                    ) rememberedBack as () -> Unit
                    else {
                        // Calls backToInput on the model captured when this lambda was built.
                        val created: () -> Unit = { backModel.backToInput() }
                        composer.updateRememberedValue(created)
                        created
                    }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1618542649)
                sourceInformation(composer, "CC(remember):ResolveScreen.kt#9igjgp")
                val topBarBackChanged: Boolean = composer.changedInstance(viewModel)
                val topBarBackModel: ResolveViewModel = viewModel
                val rememberedTopBarBack: Any? = composer.rememberedValue()
                val onTopBarBackClick: () -> Unit =
                    if ((topBarBackChanged xor true) && rememberedTopBarBack !== Composer.Companion.Empty
                    ) rememberedTopBarBack as () -> Unit
                    else {
                        // The top bar arrow calls navigateBack instead of backToInput, so this
                        // callback sits in its own remember group with its own cached value.
                        val created: () -> Unit = { topBarBackModel.navigateBack() }
                        composer.updateRememberedValue(created)
                        created
                    }
                composer.endReplaceGroup()
                // The two callbacks are passed in order as the in-content back and the top bar
                // back; swapping them would swap backToInput and navigateBack.
                ShareDetailScreen(
                    session,
                    files,
                    viewModel,
                    quarkCloudViewModel,
                    xunleiCloudViewModel,
                    baiduCloudViewModel,
                    c139CloudViewModel,
                    ucCloudViewModel,
                    pan123CloudViewModel,
                    scrollBehavior,
                    onBackClick,
                    onTopBarBackClick,
                    null,
                    composer,
                    0,
                    0,
                    4096
                )
                // Closes the Detail group; every startReplaceGroup needs a matching end before the
                // branch returns, or the composer's group structure no longer lines up.
                composer.endReplaceGroup()
            }

            is ResolveUiState.Loading -> {
                composer.startReplaceGroup(1618545581)
                sourceInformation(composer, "204@8292L16")
                // LoadingContent takes no state of its own and is shown for as long as the state
                // is Loading.
                LoadingContent(composer, 0)
                composer.endReplaceGroup()
            }

            else -> {
                composer.startReplaceGroup(1618547503)
                sourceInformation(
                    composer,
                    "210@8549L13,212@8629L97,216@8762L132,221@8929L12,205@8333L626"
                )
                val uiState: ResolveUiState = s
                // Reading value here subscribes this composition to the link state, so each edit
                // recomposes and passes the new text down.
                val link: String = linkDelegate.value
                composer.startReplaceGroup(1618553802)
                sourceInformation(composer, "CC(remember):ResolveScreen.kt#9igjgp")
                // Compares the state holder, not its text, so the callback survives every
                // keystroke; only a different MutableState object forces a new lambda.
                val linkChanged: Boolean = composer.changed(linkDelegate)
                val linkState: MutableState<String> = linkDelegate
                val rememberedLinkChange: Any? = composer.rememberedValue()
                val onLinkChanged: (String) -> Unit = if ((linkChanged
                        xor true) && rememberedLinkChange !== Composer.Companion.Empty
                ) rememberedLinkChange as (String) -> Unit
                else {
                    val created: (String) -> Unit = { it: String ->
                        linkState.value = it
                    }
                    composer.updateRememberedValue(created)
                    created
                }
                composer.endReplaceGroup()
                val pwd: String = pwdDelegate.value
                composer.startReplaceGroup(1618556446)
                sourceInformation(composer, "CC(remember):ResolveScreen.kt#9igjgp")
                // The access code callback writes two states, so it is rebuilt if either holder
                // changes.
                val pwdChanged: Boolean = composer.changed(pwdDelegate) or composer.changed(pwdEditedDelegate)
                val pwdState: MutableState<String> = pwdDelegate
                val pwdEditedState: MutableState<Boolean> = pwdEditedDelegate
                val rememberedPwdChange: Any? = composer.rememberedValue()
                val onPwdChanged: (String) -> Unit =
                    if ((pwdChanged xor true) && rememberedPwdChange !== Composer.Companion.Empty
                    ) rememberedPwdChange as (String) -> Unit
                    else {
                        // Any typed access code, even an empty string, sets pwdEdited to true;
                        // only onClearInput resets it to false.
                        val created: (String) -> Unit = { it: String ->
                            pwdState.value = it
                            pwdEditedState.value = true
                        }
                        composer.updateRememberedValue(created)
                        created
                    }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1618560737)
                sourceInformation(composer, "CC(remember):ResolveScreen.kt#9igjgp")
                val clearChanged: Boolean = (composer.changed(linkDelegate)
                        or composer.changed(pwdDelegate)
                        ) or composer.changed(pwdEditedDelegate)
                val clearLinkState: MutableState<String> = linkDelegate
                val clearPwdState: MutableState<String> = pwdDelegate
                val clearPwdEditedState: MutableState<Boolean> = pwdEditedDelegate
                val rememberedClear: Any? = composer.rememberedValue()
                val onClearInput: () -> Unit =
                    if ((clearChanged xor true) && rememberedClear !== Composer.Companion.Empty
                    ) rememberedClear as () -> Unit
                    else {
                        // Resets all three states in one call so the edited flag matches the
                        // cleared text. Example: link "abc", code "1234", edited true becomes "",
                        // "", false.
                        val created: () -> Unit = {
                            clearLinkState.value = ""
                            clearPwdState.value = ""
                            clearPwdEditedState.value = false
                        }
                        composer.updateRememberedValue(created)
                        created
                    }
                composer.endReplaceGroup()
                composer.startReplaceGroup(1618565961)
                sourceInformation(composer, "CC(remember):ResolveScreen.kt#9igjgp")
                val clearPwdChanged: Boolean = composer.changed(pwdDelegate)
                val accessCodeState: MutableState<String> = pwdDelegate
                val rememberedClearPwd: Any? = composer.rememberedValue()
                val onClearAccessCode: () -> Unit =
                    if ((clearPwdChanged xor true) && rememberedClearPwd !== Composer.Companion.Empty
                    ) rememberedClearPwd as () -> Unit
                    else {
                        // Clears only the access code and leaves pwdEdited as it was, unlike
                        // onClearInput.
                        val created: () -> Unit = { accessCodeState.value = "" }
                        composer.updateRememberedValue(created)
                        created
                    }
                composer.endReplaceGroup()
                // Text is passed as plain strings, so edits reach the MutableState holders through
                // the four callbacks given here.
                ResolveInputContent(
                    viewModel,
                    scrollBehavior,
                    uiState,
                    link,
                    onLinkChanged,
                    pwd,
                    onPwdChanged,
                    onClearInput,
                    onClearAccessCode,
                    composer,
                    changed shl 3 and 0x380
                )
                composer.endReplaceGroup()
            }
        }
        // Closes the trace section opened at the start of invoke, under the same check.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
