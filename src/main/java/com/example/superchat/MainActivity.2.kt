package com.example.superchat

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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

@Composable
fun SuperChatApp(vm: SuperChatViewModel = viewModel()) {
    val ctx = LocalContext.current
    val snackbar = remember { SnackbarHostState() }

    // The result is true only if every requested permission was granted. all() is also true for an
    // empty result map.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants -> vm.onMediaPermissionResult(grants.values.all { it }) }

    // Pede câmera+microfone quando o ViewModel solicita mídia.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this collector starts once and is not restarted on recomposition.
        vm.mediaRequest.collect {
            val faltando = listOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
            ).filter {
                ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED
            }
            // When both permissions are already held, the system dialog is skipped and success is
            // reported directly. Otherwise only the missing permissions are requested.
            if (faltando.isEmpty()) vm.onMediaPermissionResult(true) else permLauncher.launch(faltando.toTypedArray())
        }
    }

    // Mostra toasts do ViewModel
    LaunchedEffect(Unit) {
        // showSnackbar suspends until the snackbar is dismissed, so toasts are shown one at a
        // time, in order.
        vm.toast.collect { snackbar.showSnackbar(it) }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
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
            CallUi.Incoming -> IncomingCallOverlay(vm)
            else -> {}
        }

        // Placed last in the Box so it draws above the screen and call overlays.
        SnackbarHost(
            snackbar,
            Modifier.align(Alignment.BottomCenter).padding(bottom = 90.dp)
        )
    }
}
