/*
 * Shows the app's first-run flow, where the user either gets a subscription or brings in one they
 * already have. ImportScreen keeps a saveable ImportStep. While that step is not HAVE, it hands
 * the layout to OnboardChoice, which moves the flow between steps through its onSelect callback.
 * On the HAVE step it offers four routes: the Telegram bot, a login form, a manual key field and a
 * demo mode. Each route forwards its action to SubscriptionViewModel and shows the view model's
 * loading and error state. AuthField is the shared input: a text field whose label, icon, border,
 * glow and optional password toggle follow its focus state.
 */
package site.fendetro.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import site.fendetro.ui.components.AuroraBackground
import site.fendetro.ui.components.GhostButton
import site.fendetro.ui.components.Hairline
import site.fendetro.ui.components.Lampada
import site.fendetro.ui.components.LampadaState
import site.fendetro.ui.theme.OrthType
import site.fendetro.ui.theme.Tokens
import site.fendetro.ui.vm.SubscriptionViewModel

/**
 * Entry screen for getting a subscription. Navigation happens only through onImported, after a
 * manual key is submitted, and through onOpenPayment, which OnboardChoice receives. Login and demo
 * mode only call the view model and leave any screen change to whatever observes it.
 */
@Composable
fun ImportScreen(
    subscriptionVM: SubscriptionViewModel,
    onImported: () -> Unit,
    onOpenPayment: () -> Unit,
) {
    // The lifecycle-aware collection means error text and isLoading update only while the screen
    // is at least started, and each change recomposes the whole screen.
    val ui by subscriptionVM.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // These values use plain remember, so an activity recreation clears the typed key, login,
    // password and the opened forms. Only step, below, survives that.
    var importText by remember { mutableStateOf("") }
    var manualMode by remember { mutableStateOf(false) }
    var showLogin by remember { mutableStateOf(false) }
    var loginName by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val scroll = rememberScrollState()
    // Saveable, so a rotation keeps the user on the same onboarding step. The flow always starts
    // at CHOICE.
    var step by rememberSaveable { mutableStateOf(ImportStep.CHOICE) }

    Box(modifier = Modifier.fillMaxSize()) {
      // Drawn before the branch, so the background sits behind both the choice screen and the
      // import form.
      AuroraBackground(intensity = 0.15f)

      // Any step other than HAVE, currently CHOICE or BUY, goes to OnboardChoice, which may set
      // step to HAVE through onSelect.
      if (step != ImportStep.HAVE) {
        OnboardChoice(step = step, onSelect = { step = it }, onOpenPayment = onOpenPayment)
        // Leaves only the Box content lambda, so the import column below is not composed. The
        // remembered fields above stay in ImportScreen and keep their values.
        return@Box
      }

      // imePadding together with verticalScroll keeps the login and key fields reachable above the
      // soft keyboard on short screens.
      Column(
        modifier = Modifier
          .fillMaxSize()
          .statusBarsPadding()
          .navigationBarsPadding()
          .imePadding()
          .verticalScroll(scroll)
          .padding(horizontal = Tokens.screenPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Spacer(Modifier.height(56.dp))
        Lampada(state = LampadaState.Kindling, diameter = 132.dp)
        Spacer(Modifier.height(Tokens.space40))
        Text(
          text = "Orthodox VPN",
          style = OrthType.display.copy(fontSize = 32.sp),
          color = Tokens.accentText,
          textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(10.dp))
        Text(
          text = "Тихий свет · защита под Покровом",
          style = OrthType.caption,
          color = Tokens.textDim,
          textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(Tokens.space40))
        Text(
          "Получи ключ в Telegram-боте —\nподписка добавится по ссылке сама.",
          style = OrthType.body.copy(fontSize = 15.sp, lineHeight = 24.sp),
          color = Tokens.textDim,
          textAlign = TextAlign.Center,
        )

        // Read into a local so the null check smart-casts it for Text.
        val error = ui.error
        // The box appears only while the view model reports an error. It covers failures from
        // login, key import and demo alike, since every route shares one ui.error.
        if (error != null) {
          Spacer(Modifier.height(Tokens.space20))
          Box(
            modifier = Modifier
              .fillMaxWidth()
              .background(Tokens.goldAmber2.copy(alpha = 0.10f), RoundedCornerShape(14.dp))
              .border(1.dp, Tokens.goldAmber2.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
              .padding(14.dp),
          ) {
            Text(
              error,
              style = OrthType.caption,
              color = Tokens.goldAmber1,
              textAlign = TextAlign.Center,
              modifier = Modifier.fillMaxWidth(),
            )
          }
        }

        Spacer(Modifier.height(Tokens.space40))
        // Opens the bot with a plain ACTION_VIEW intent, so the Telegram app or a browser handles
        // it. The app gets nothing back from this route.
        GhostButton(
          label = "Открыть Telegram-бот",
          onClick = {
            context.startActivity(
              Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_bot")),
            )
          },
          accent = true,
        )

        Spacer(Modifier.height(Tokens.space16))
        // showLogin only ever changes from false to true here. Once the login form is opened, it
        // stays open until ImportScreen itself leaves composition.
        if (!showLogin) {
          GhostButton(
            label = "Войти по логину",
            onClick = { showLogin = true },
          )
        } else {
          AuthField(
            value = loginName,
            onValueChange = { loginName = it },
            placeholder = "ваш_логин",
            label = "Логин",
            leadingIcon = Icons.Outlined.Person,
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Next,
          )
          Spacer(Modifier.height(12.dp))
          AuthField(
            value = password,
            onValueChange = { password = it },
            placeholder = "••••••••",
            label = "Пароль",
            leadingIcon = Icons.Outlined.Lock,
            isPassword = true,
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done,
            onAction = {
              if (loginName.isNotBlank() && password.isNotBlank() && !ui.isLoading) {
                subscriptionVM.loginWithCredentials(loginName, password)
              }
            },
          )
          Spacer(Modifier.height(Tokens.space16))
          // While isLoading is true, the label changes and the button is disabled. A second tap or
          // Done press therefore cannot start another login until the view model clears the flag.
          GhostButton(
            label = if (ui.isLoading) "Вход…" else "Войти",
            onClick = { subscriptionVM.loginWithCredentials(loginName, password) },
            accent = true,
            enabled = loginName.isNotBlank() && password.isNotBlank() && !ui.isLoading,
          )
          Spacer(Modifier.height(12.dp))
          // Account registration and password recovery are not handled in the app. This caption
          // opens the account page in a browser.
          Text(
            "Регистрация и восстановление пароля — на сайте",
            style = OrthType.caption,
            color = Tokens.textDim,
            modifier = Modifier
              .fillMaxWidth()
              .clickable {
                context.startActivity(
                  Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/account")),
                )
              }
              .padding(vertical = 8.dp),
            textAlign = TextAlign.Center,
          )
        }

        Spacer(Modifier.height(Tokens.space16))

        // Same one-way switch as showLogin: the key field, once shown, cannot be hidden from this
        // screen.
        if (!manualMode) {
          GhostButton(
            label = "Вставить ключ вручную",
            onClick = { manualMode = true },
          )
        } else {
          AuthField(
            value = importText,
            onValueChange = { importText = it },
            placeholder = "orthvpn://import?url=…",
            label = "Ключ",
            leadingIcon = Icons.Outlined.Link,
            keyboardType = KeyboardType.Uri,
            imeAction = ImeAction.Done,
            onAction = {
              if (importText.isNotBlank()) {
                // onImported runs as soon as importFromText returns. It does not wait for
                // isLoading or check ui.error, so any error appears wherever the caller navigates
                // next.
                subscriptionVM.importFromText(importText)
                onImported()
              }
            },
          )
          Spacer(Modifier.height(Tokens.space16))
          // The blank check exists only through enabled, which also blocks the click.
          // Whitespace-only text is treated as blank and keeps the button off.
          GhostButton(
            label = "Импортировать",
            onClick = {
              subscriptionVM.importFromText(importText)
              onImported()
            },
            enabled = importText.isNotBlank(),
          )
        }

        Spacer(Modifier.height(Tokens.space20))
        Hairline()
        Spacer(Modifier.height(Tokens.space16))
        // Only asks the view model for demo mode. This screen adds no navigation of its own for
        // it.
        Text(
          text = "Посмотреть без ключа — демо",
          style = OrthType.caption,
          color = Tokens.textDim,
          modifier = Modifier
            .clickable { subscriptionVM.enterDemoMode() }
            .padding(horizontal = 24.dp, vertical = 12.dp),
        )

        Spacer(Modifier.height(Tokens.space20))
        // Returns to the first choice. The typed login, password and key are kept in
        // ImportScreen's state, so they are still filled in if the user comes back.
        Text(
          text = "◀ Назад",
          style = OrthType.caption,
          color = Tokens.textFaint,
          modifier = Modifier
            .clickable { step = ImportStep.CHOICE }
            .padding(horizontal = 24.dp, vertical = 12.dp),
        )
        Spacer(Modifier.height(Tokens.space40))
      }
    }
}

// Заставка с выбором: есть ли уже подписка, либо шаг оформления.
@Composable
private fun OnboardChoice(
    step: ImportStep,
    onSelect: (ImportStep) -> Unit,
    onOpenPayment: () -> Unit,
) {
    // Needed only for the Telegram intent on the BUY branch.
    val context = LocalContext.current
    // Unlike the import column, there is no imePadding because this layout has no text fields. Its
    // scroll state is created inline, so returning to this step starts at the top.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Tokens.screenPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(56.dp))
        Lampada(state = LampadaState.Kindling, diameter = 132.dp)
        Spacer(Modifier.height(Tokens.space40))
        Text(
            text = "Orthodox VPN",
            style = OrthType.display.copy(fontSize = 32.sp),
            color = Tokens.accentText,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = "Тихий свет · защита под Покровом",
            style = OrthType.caption,
            color = Tokens.textDim,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(Tokens.space40))

        // ImportScreen never passes HAVE here, so in practice the else branch shows only the
        // purchase step.
        when (step) {
            // Asks whether the user already has a subscription. The two buttons move to HAVE or
            // BUY.
            ImportStep.CHOICE -> {
                Text(
                    "Подписка у вас уже есть?",
                    style = OrthType.body.copy(fontSize = 16.sp, lineHeight = 24.sp),
                    color = Tokens.textDim,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(Tokens.space40))
                GhostButton(
                    label = "Да, у меня есть ключ",
                    onClick = { onSelect(ImportStep.HAVE) },
                    accent = true,
                )
                Spacer(Modifier.height(Tokens.space16))
                GhostButton(
                  label = "Нет, хочу оформить",
                  onClick = { onSelect(ImportStep.BUY) },
                )
            }
            else -> {
                // Static plan summary. The figures are fixed text and are not read from any
                // pricing data.
                Text(
                    "Оформление занимает пару минут.\nОт 150 ₽ в месяц, от 150 ГБ трафика,\nдва дня на возврат, если не подойдёт.",
                  style = OrthType.body.copy(fontSize = 15.sp, lineHeight = 24.sp),
                  color = Tokens.textDim,
                  textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(Tokens.space40))
                // Passed straight to the caller, so in-app payment handling lives outside this
                // screen.
                GhostButton(
                  label = "Оформить в приложении",
                  onClick = onOpenPayment,
                  accent = true,
                )
                Spacer(Modifier.height(Tokens.space16))
                GhostButton(
                  label = "Оформить в Telegram",
                  onClick = {
                    context.startActivity(
                      Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_bot")),
                    )
                  },
                )
                Spacer(Modifier.height(Tokens.space20))
                // Lets a user who got a key after starting purchase go straight to the import form
                // without going back through CHOICE.
                Text(
                  "Ключ уже пришёл — ввести",
                  style = OrthType.caption, color = Tokens.accentText,
                  modifier = Modifier
                    .clickable { onSelect(ImportStep.HAVE) }
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                )
                Spacer(Modifier.height(Tokens.space16))
                // Goes back to the yes/no question, not out of onboarding.
                Text(
                  "◀ Назад",
                  style = OrthType.caption, color = Tokens.textFaint,
                  modifier = Modifier
                    .clickable { onSelect(ImportStep.CHOICE) }
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                )
            }
        }
        Spacer(Modifier.height(Tokens.space40))
    }
}

/**
 * Единое поле ввода экрана входа: подпись над полем, иконка внутри,
 * hairline → золотая рамка с мягким свечением при фокусе.
 */
@Composable
private fun AuthField(
  value: String,
  onValueChange: (String) -> Unit,
  placeholder: String,
  label: String,
  leadingIcon: ImageVector,
  isPassword: Boolean = false,
  keyboardType: KeyboardType = KeyboardType.Text,
  imeAction: ImeAction = ImeAction.Next,
  onAction: () -> Unit = {},
) {
  // The same interaction source is passed to BasicTextField, so focus events from the field drive
  // the colour animations below.
  val interaction = remember { MutableInteractionSource() }
  val focused by interaction.collectIsFocusedAsState()
  val shape = RoundedCornerShape(16.dp)
  // Each of the three colours animates over 280 ms whenever focus changes. The distinct labels
  // only tell the animations apart in tooling.
  val borderColor by animateColorAsState(
    if (focused) Tokens.gold else Tokens.hairline,
    animationSpec = tween(280), label = "auth-border",
  )
  val iconTint by animateColorAsState(
    if (focused) Tokens.gold else Tokens.textDim,
    animationSpec = tween(280), label = "auth-icon",
  )
  // When unfocused, the glow fades to transparent, so only the hairline border and the surface
  // remain visible.
  val glow by animateColorAsState(
    if (focused) Tokens.gold.copy(alpha = 0.14f) else Color.Transparent,
    animationSpec = tween(280), label = "auth-glow",
  )
  // Подложку дорисовывает декорация (decorationBox) — базовое поле не красится.
  val textStyle = OrthType.body.copy(color = Tokens.textPrimary, fontSize = 15.sp)

  // Local to each AuthField call, so every field starts hidden. The setting is lost when the field
  // leaves composition, for example when step leaves HAVE.
  var passwordVisible by remember { mutableStateOf(false) }

  // singleLine keeps Enter from inserting a newline, so the IME action key is the only way to
  // submit from the keyboard.
  BasicTextField(
    value = value,
    onValueChange = onValueChange,
    singleLine = true,
    textStyle = textStyle,
    keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
    keyboardActions = KeyboardActions(
      onDone = { onAction() },
      onGo = { onAction() },
    ),
    visualTransformation = if (isPassword && !passwordVisible)
      PasswordVisualTransformation()
    else
      VisualTransformation.None,
    interactionSource = interaction,
    cursorBrush = SolidColor(Tokens.gold),
    modifier = Modifier.fillMaxWidth(),
    decorationBox = { inner ->
      Column(modifier = Modifier.fillMaxWidth()) {
        Text(
          text = label,
          style = OrthType.caption,
          color = Tokens.textDim,
          modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
        )
        // The glow is painted first and the surface over it in the same shape, and the border is
        // drawn on top of both.
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .background(glow, shape)
            .background(Tokens.surface, shape)
            .border(1.dp, borderColor, shape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Icon(
            imageVector = leadingIcon,
            contentDescription = null,
            tint = iconTint,
            modifier = Modifier.size(18.dp),
          )
          Spacer(Modifier.width(12.dp))
          // The weight lets the text take the space left between the leading icon and the optional
          // visibility toggle.
          Box(modifier = Modifier.weight(1f)) {
            // The placeholder is drawn under the inner field in the same Box and disappears as
            // soon as one character is entered.
            if (value.isEmpty()) {
              Text(placeholder, style = OrthType.body.copy(fontSize = 15.sp), color = Tokens.textFaint)
            }
            inner()
          }
          // The toggle flips only passwordVisible in this field. Its icon, tint and spoken
          // description change together with the mask.
          if (isPassword) {
            Spacer(Modifier.width(8.dp))
            Icon(
              imageVector = if (passwordVisible) Icons.Outlined.VisibilityOff
                            else Icons.Outlined.Visibility,
              contentDescription = if (passwordVisible) "Скрыть пароль" else "Показать пароль",
              tint = if (passwordVisible) Tokens.gold else Tokens.textDim,
              modifier = Modifier
                .size(18.dp)
                .clickable { passwordVisible = !passwordVisible },
            )
          }
        }
      }
    },
  )
}
