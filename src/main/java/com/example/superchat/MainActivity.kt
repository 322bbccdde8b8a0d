/*
 * Hosts the whole app in one Compose tree: the activity sets App as its content, App applies a
 * dark Material colour scheme, and SuperChatApp draws everything from the shared ViewModel.
 * SuperChatApp picks the HOME or CHAT screen, draws the consent and privacy dialogs, and adds any
 * call overlay on top. Two effects bridge the ViewModel's flows to Android. The mediaRequest flow
 * triggers a camera and microphone permission check whose outcome goes back through
 * onMediaPermissionResult. The toast flow is shown as snackbars.
 */
package com.example.superchat

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.superchat.model.CallUi
import com.example.superchat.model.Screen
import com.example.superchat.ui.CallOverlay
import com.example.superchat.ui.ChatScreen
import com.example.superchat.ui.ConsentDialog
import com.example.superchat.ui.HomeScreen
import com.example.superchat.ui.IncomingCallOverlay
import com.example.superchat.ui.PrivacyDialog
import com.example.superchat.ui.theme.emerald400
import com.example.superchat.ui.theme.emerald500
import com.example.superchat.ui.theme.emerald950
import com.example.superchat.ui.theme.rose500
import com.example.superchat.ui.theme.slate100
import com.example.superchat.ui.theme.slate800
import com.example.superchat.ui.theme.slate900
import com.example.superchat.ui.theme.slate950

/**
 * enableEdgeToEdge runs before setContent so the Compose content can draw behind the system bars
 * from its first frame.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { App() }
    }
}

/** The app's root: SuperChatApp in the dark palette that its screens are drawn for. */
@Composable
fun App() {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = emerald500,
            onPrimary = emerald950,
            secondary = emerald400,
            background = slate950,
            onBackground = slate100,
            surface = slate900,
            onSurface = slate100,
            surfaceVariant = slate800,
            error = rose500,
        )
    ) {
        // The Surface gives the screens' texts a colour that reads on the dark background.
        Surface(color = MaterialTheme.colorScheme.background) { SuperChatApp() }
    }
}

/**
 * With the default argument, viewModel() returns the instance scoped to the nearest
 * ViewModelStoreOwner, so the same ViewModel survives recomposition and configuration changes.
 */
@Composable
fun SuperChatApp(vm: SuperChatViewModel = viewModel()) {
    val ctx = LocalContext.current
    // remember keeps one SnackbarHostState across recompositions, so a snackbar being shown is not
    // lost when the tree redraws.
    val snackbar = remember { SnackbarHostState() }

    // Folds the per-permission grants into one boolean: true only when every requested permission
    // was granted, so denying either camera or microphone reports failure.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants -> vm.onMediaPermissionResult(grants.values.all { it }) }

    // Pede câmera+microfone quando o ViewModel solicita mídia.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts this collector once for the composition's lifetime, and
        // recomposition does not restart it; requests are handled one at a time.
        vm.mediaRequest.collect {
            val faltando = listOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
            ).filter {
                // Only permissions not yet granted are kept. For example, if the camera is granted
                // but the microphone is not, only RECORD_AUDIO is requested.
                ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED
            }
            // When nothing is missing, the system dialog is skipped and success is reported
            // directly, so the ViewModel gets exactly one result per request either way.
            if (faltando.isEmpty()) vm.onMediaPermissionResult(true) else permLauncher.launch(faltando.toTypedArray())
        }
    }

    // Mostra toasts do ViewModel
    LaunchedEffect(Unit) {
        // showSnackbar suspends until the snackbar is dismissed, so toasts emitted in quick
        // succession are shown one after another.
        vm.toast.collect { snackbar.showSnackbar(it) }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // HOME and CHAT are the only Screen values, so this when is exhaustive without an else
        // branch.
        when (vm.screen) {
            Screen.HOME -> HomeScreen(vm)
            Screen.CHAT -> ChatScreen(vm)
        }

        // Consentimento
        ConsentDialog(vm)

        // Tela Minha Privacidade
        PrivacyDialog(vm)

        // Telas de chamada sobrepostas
        when (val c = vm.callUi) {
            is CallUi.Active -> CallOverlay(vm, c)
            // Incoming is an object and is matched by equality. None draws nothing. Box stacks
            // later children on top, so these overlays cover the screen and dialogs drawn above.
            CallUi.Incoming -> IncomingCallOverlay(vm)
            else -> {}
        }

        // Declared last so snackbars draw above every overlay. The padding keeps them 90 dp above
        // the bottom edge.
        SnackbarHost(
            snackbar,
            Modifier.align(Alignment.BottomCenter).padding(bottom = 90.dp)
        )
    }
}
