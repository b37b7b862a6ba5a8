/*
 * Runs the activation screen of the player app. A code typed in the field goes to
 * SyncManager.performLogin. A successful result then resolves the screen-overlay permission and a
 * default-home request before PlayerActivity is opened and this activity finishes. Control moves
 * from performLogin to checkOverlayPermission, then to either the permission view or
 * proceedToPlayer, which may pause once in startDelayedNavigation until the home request returns
 * or a 60 s timer fires. The flags navigated, homeRequested and awaitingOverlaySettings are shared
 * by these paths so navigation happens at most once and each request is made at most once.
 * Remote-control keys reach login through dispatchKeyEvent, the view key listeners and onKeyDown.
 */
package com.selronix.player.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.autostart.AutoStartHelper
import app.autostart.PreferencesManager
import app.download.DownloadManagerFactory
import app.state.AppState
import app.state.StateMachine
import app.ui.MaintenanceOverlay
import com.selronix.player.R
import com.selronix.player.download.DownloadManager
import com.selronix.player.sync.SyncManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each instance handles one activation attempt, which ends in a single move to PlayerActivity.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before syncManager, because the SyncManager constructor takes it.
     */
    private lateinit var downloadManager: DownloadManager
    private lateinit var syncManager: SyncManager

    private var loginButton: Button? = null
    private var codeField: EditText? = null
    private var statusText: TextView? = null
    private var permissionView: View? = null
    private var formView: View? = null

    /**
     * True only while a system settings screen opened by openOverlaySettings is in front. onResume
     * reads and clears it, so other pauses and resumes do not re-check the permission.
     */
    private var awaitingOverlaySettings = false
    /**
     * Set once, just before PlayerActivity is started. proceedToPlayer, checkOverlayPermission,
     * onResume and the 60 s timer all test it, so a second launch of the player is skipped.
     */
    private var navigated = false
    /**
     * One-shot flag. Once it is true, startDelayedNavigation returns false, and the next
     * proceedToPlayer call navigates instead of asking again.
     */
    private var homeRequested = false

    private val logTag = "LoginActivity"

    // Pede POST_NOTIFICATIONS em Android 13+; o resultado é ignorado.
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* resultado: aceito ou negado */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        MaintenanceOverlay.show(this, true)

        // Manter tela acesa
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Redimensiona a janela quando o teclado aparecer
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Both managers receive the application context rather than the activity.
        downloadManager = DownloadManagerFactory.create(applicationContext)
        syncManager = SyncManager(applicationContext, downloadManager)

        // The views and listeners are wired before the notification prompt is shown, so the form
        // is ready behind the dialog.
        initUI()

        // Pede POST_NOTIFICATIONS a partir do Android 13
        requestNotificationPermission()
    }

    override fun onResume() {
        super.onResume()
        // After navigation starts, returning to this finishing activity must not run the
        // permission logic again.
        if (navigated) return

        if (awaitingOverlaySettings) {
            awaitingOverlaySettings = false
            val prefs = PreferencesManager(this)
            // Example: the user enables the overlay on the settings screen and presses back.
            // canDrawOverlays is then true, so the choice is saved and navigation continues. If it
            // is still false, the permission view is shown again, so the user can retry or
            // continue without it.
            if (Settings.canDrawOverlays(this)) {
                Log.d(logTag, "Permissão de sobreposição concedida!")
                prefs.setOverlayPermissionHandled(true)
                proceedToPlayer()
            } else {
                Log.d(logTag, "Permissão de sobreposição não concedida, mostrando opções")
                showPermissionView()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 7301: retorno do pedido de tela inicial
        if (requestCode == 7301) {
            Log.d(logTag, "Retorno do pedido de tela inicial (padrão=${AutoStartHelper.isDefaultHome(this)})")
            // The result code is ignored: navigation continues whether or not the app became the
            // default home. homeRequested is already true, so this call does not open the
            // request a second time.
            proceedToPlayer()
        }
    }

    /**
     * The view fields are nullable, so an id missing from the layout leaves that field null, and
     * its safe calls do nothing.
     */
    private fun initUI() {
        loginButton = findViewById(R.id.loginButton)
        codeField = findViewById(R.id.codeField)
        statusText = findViewById(R.id.statusText)
        formView = findViewById(R.id.formView)
        permissionView = findViewById(R.id.permissionView)

        val btnAllowOverlay = findViewById<Button>(R.id.btnAllowOverlay)
        val btnContinueWithout = findViewById<Button>(R.id.btnContinueWithout)

        btnAllowOverlay?.setOnClickListener { openOverlaySettings() }
        btnContinueWithout?.setOnClickListener { skipOverlayPermission() }
        loginButton?.setOnClickListener { performLogin() }

        // Must run after the fields above are assigned, because the listeners are attached through
        // codeField and loginButton.
        bindKeyListeners()
    }

    /**
     * The flag is set before startActivity so that the onResume following the return from settings
     * knows it must re-check the permission.
     */
    private fun openOverlaySettings() {
        awaitingOverlaySettings = true

        // Tenta a tela de sobreposição do pacote e, se não abrir, a de detalhes do app.
        val settingsIntents = listOf(
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            ),
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName")
            )
        )

        // The first intent that starts returns at once. Only when both throw does the code fall
        // through to the no-permission path below.
        for (intent in settingsIntents) {
            try {
                startActivity(intent)
                return
            } catch (e: ActivityNotFoundException) {
                Log.w(logTag, "Tela de configuração indisponível: ${intent.action}")
            } catch (e: SecurityException) {
                Log.w(logTag, "Tela de configuração bloqueada: ${intent.action}")
            }
        }

        // Nenhuma tela pôde ser aberta: segue sem a permissão.
        awaitingOverlaySettings = false
        // Because the choice is saved as handled here, later logins take the tip branch in
        // checkOverlayPermission instead of showing the permission view again.
        skipOverlayPermission()
    }

    /**
     * Records the skip even though the permission is not granted, so the permission view appears
     * only on the first login without the permission.
     */
    private fun skipOverlayPermission() {
        Log.d(logTag, "Usuário pulou a permissão de sobreposição. Salvando escolha.")
        PreferencesManager(this).setOverlayPermissionHandled(true)
        proceedToPlayer()
    }

    /**
     * The code is trimmed. A blank field returns silently, with no message and no change to the
     * button.
     */
    private fun performLogin() {
        val inputCode = codeField?.text.toString().trim()
        if (inputCode.isEmpty()) return

        // lifecycleScope runs this block on the main thread, so the view updates around the login
        // call are safe. The block is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            loginButton?.isEnabled = false
            loginButton?.text = "ATIVANDO..."
            statusText?.visibility = View.GONE

            val result = syncManager.performLogin(inputCode)
            // On success the button stays disabled with its busy text, because the screen then
            // either navigates away or swaps the form for the permission view.
            if (result.success) {
                Log.d(logTag, "Login bem-sucedido, verificando permissão de sobreposição")
                checkOverlayPermission()
            } else {
                loginButton?.isEnabled = true
                loginButton?.text = "ATIVAR"
                // A failed result with no message still shows a fixed fallback text, both in the
                // toast and in statusText.
                val message = result.message ?: "Falha na ativação"
                Toast.makeText(this@LoginActivity, message, Toast.LENGTH_LONG).show()
                statusText?.text = message
                statusText?.visibility = View.VISIBLE
            }
        }
    }

    private fun checkOverlayPermission() {
        // Guards against a late login result arriving after navigation has already started.
        if (navigated || isFinishing) return

        val prefs = PreferencesManager(this)

        // 1) Permissão já concedida: segue o fluxo.
        if (Settings.canDrawOverlays(this)) {
            Log.d(logTag, "Permissão de sobreposição já concedida")
            prefs.setOverlayPermissionHandled(true)
            proceedToPlayer()
            return
        }

        // 2) Usuário já pulou a permissão antes: não repete o dialog, só mostra uma dica.
        if (prefs.isOverlayPermissionHandled()) {
            Log.d(logTag, "Permissão de sobreposição já tratada anteriormente (pulada). Continuando.")
            try {
                Toast.makeText(
                    this,
                    "Dica: Habilite 'Sobrepor outros apps' para melhor auto-inicialização.",
                    Toast.LENGTH_LONG
                ).show()
            } catch (e: Exception) {
                // Ignora erro de toast
            }
            proceedToPlayer()
            return
        }

        // 3) Primeira vez e nenhuma permissão: mostra o dialog.
        Log.d(logTag, "Permissão de sobreposição não concedida, mostrando dialog")
        showPermissionView()
    }

    /**
     * The form is set to GONE, so only the permission buttons remain focusable with the D-pad. The
     * view then fades to full opacity over 300 ms.
     */
    private fun showPermissionView() {
        formView?.visibility = View.GONE
        permissionView?.visibility = View.VISIBLE
        permissionView?.animate()?.alpha(1f)?.setDuration(300)?.start()
    }

    private fun requestNotificationPermission() {
        // Below Android 13 notifications need no runtime permission, so nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        try {
            // Skips the prompt when the permission is already granted. Any exception from the
            // check or the launch is logged and ignored.
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } catch (e: Exception) {
            Log.w(logTag, "Pedido de POST_NOTIFICATIONS falhou: ${e.message}")
        }
    }

    private fun proceedToPlayer() {
        if (navigated || isFinishing) return

        AutoStartHelper.wasOverlayRevoked(this)

        // Se o pedido de tela inicial foi aberto, espera o retorno antes de navegar.
        if (startDelayedNavigation("pareamento")) {
            return
        }

        navigated = true
        Log.d(logTag, "Navegando para PlayerActivity...")
        // The app state becomes Authenticated before PlayerActivity starts.
        StateMachine.transitionTo(AppState.Authenticated)
        startActivity(Intent(this, PlayerActivity::class.java))
        // finish removes this screen from the back stack, so back from the player does not return
        // to the login form.
        finish()
    }

    /**
     * Returns true only when a home request was opened by this call. Trace: homeRequested is
     * false, so it is set, and requestHome returns true, so the timer is started and the method
     * returns true. On result 7301, proceedToPlayer calls again, this returns false, and
     * navigation happens; when the timer fires later, navigated is already true.
     */
    private fun startDelayedNavigation(motivo: String?): Boolean {
        if (homeRequested || motivo == null) return false

        homeRequested = true
        // If the request cannot be made, navigation continues at once. homeRequested stays true,
        // so the request is not retried.
        if (!AutoStartHelper.requestHome(this, motivo)) {
            return false
        }
        // Se não houver retorno em 60 s, segue para o player mesmo assim.
        lifecycleScope.launch {
            // lifecycleScope cancels this timer when the activity is destroyed. Because
            // homeRequested is already set, the proceedToPlayer call below navigates instead of
            // asking again.
            delay(60_000)
            // The timer exits when navigation has already happened, for example through
            // onActivityResult.
            if (!navigated && !isFinishing) proceedToPlayer()
        }
        return true
    }

    /**
     * Hides the keyboard for whichever view holds focus. When nothing is focused, only the
     * window's soft-input state is changed. Errors are logged and swallowed.
     */
    private fun hideKeyboard() {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            currentFocus?.let { view ->
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        } catch (e: Exception) {
            Log.e(logTag, "Erro ao esconder teclado: ${e.message}")
        }
    }

    /**
     * Heuristic: with a root height of 1080 and a visible frame of 700, the difference is 380,
     * which is above 200, so the keyboard counts as shown. Smaller gaps, such as system bars,
     * count as no keyboard.
     */
    private fun isKeyboardVisible(): Boolean {
        val view = window.decorView.rootView
        // The keyboard covers the part of the window outside its visible frame.
        val visible = Rect().also { view.getWindowVisibleDisplayFrame(it) }
        return view.height - visible.height() > 200
    }

    /**
     * Runs before the views' own key listeners. ENTER on the field is taken here only while the
     * keyboard is up. Without the keyboard it passes to the field's key listener. ENTER on the
     * button is consumed here, so the button listener and onKeyDown do not also log in on that
     * ENTER.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event != null && event.action == KeyEvent.ACTION_DOWN) {
            Log.d(logTag, "dispatchKeyEvent: keyCode=${event.keyCode}")

            when (event.keyCode) {
                KeyEvent.KEYCODE_ENTER -> {
                    val focused = currentFocus

                    when {
                        focused == codeField && isKeyboardVisible() -> {
                            Log.d(logTag, "dispatchKeyEvent: ENTER no EditText com teclado - executando login")
                            hideKeyboard()
                            performLogin()
                            return true
                        }
                        focused == loginButton -> {
                            Log.d(logTag, "dispatchKeyEvent: ENTER no botão - executando login")
                            performLogin()
                            return true
                        }
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Several routes lead to performLogin: the IME actions, ENTER and CENTER keys on the field and
     * button, and onKeyDown. Which one fires depends on the input device and on whether the
     * keyboard is shown.
     */
    private fun bindKeyListeners() {
        // Listener para EditText code field - KEYCODE_ENTER executa login
        codeField?.setOnEditorActionListener { _, actionId, event ->
            Log.d(logTag, "Editor action: actionId=$actionId, event=$event")
            when {
                actionId == EditorInfo.IME_ACTION_DONE -> {
                    Log.d(logTag, "IME_ACTION_DONE - executando login")
                    hideKeyboard()
                    performLogin()
                    true
                }
                actionId == EditorInfo.IME_ACTION_GO -> {
                    Log.d(logTag, "IME_ACTION_GO - executando login")
                    hideKeyboard()
                    performLogin()
                    true
                }
                // NEXT moves to the button instead of logging in, so the user confirms with a
                // further press.
                actionId == EditorInfo.IME_ACTION_NEXT -> {
                    Log.d(logTag, "IME_ACTION_NEXT - focando no botão")
                    hideKeyboard()
                    loginButton?.requestFocus()
                    true
                }
                // KEYCODE_ENTER pressionado
                event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN -> {
                    Log.d(logTag, "KEYCODE_ENTER - executando login")
                    hideKeyboard()
                    performLogin()
                    true
                }
                else -> false
            }
        }

        // Listener para tecla DOWN no EditText - move foco para botão
        codeField?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                Log.d(logTag, "EditText key event: keyCode=$keyCode")
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        Log.d(logTag, "DPAD_DOWN - movendo foco para botão")
                        hideKeyboard()
                        loginButton?.requestFocus()
                        return@setOnKeyListener true
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        // Se o teclado não está visível mas o EditText tem foco, executa login
                        if (!isKeyboardVisible()) {
                            Log.d(logTag, "DPAD_CENTER/ENTER sem teclado - executando login")
                            performLogin()
                            return@setOnKeyListener true
                        }
                    }
                }
            }
            false
        }

        // Listener do botão: DPAD_UP volta ao campo de código, CENTER/ENTER executa login
        loginButton?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                Log.d(logTag, "Button key event: keyCode=$keyCode")
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        Log.d(logTag, "DPAD_UP - movendo foco para campo de código")
                        codeField?.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        Log.d(logTag, "DPAD_CENTER/ENTER no botão - executando login")
                        performLogin()
                        true
                    }
                    else -> false
                }
            } else {
                false
            }
        }
    }

    /**
     * Trata as teclas do D-pad na Activity
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Log.d(logTag, "Activity onKeyDown: keyCode=$keyCode")

        // Teclas tratadas pelo overlay de manutenção
        if (MaintenanceOverlay.handleMenuKey(this, keyCode)) return true

        when (keyCode) {
            // Reached only for keys that no focused view consumed, which catches CENTER or ENTER
            // on the button when its listener did not take it.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Se o botão tem foco, executa login
                val focused = loginButton
                if (focused != null && focused.isFocused) {
                    Log.d(logTag, "Activity: DPAD_CENTER/ENTER com foco no botão - executando login")
                    performLogin()
                    return true
                }
            }
            KeyEvent.KEYCODE_BACK -> {
                // Se o teclado está visível, back deve escondê-lo primeiro
                if (isKeyboardVisible()) {
                    Log.d(logTag, "Activity: BACK com teclado visível - escondendo teclado")
                    hideKeyboard()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

}
