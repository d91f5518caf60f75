/*
 * Shows a login card where an operator enters a name and a server address, then passes both to
 * OperatorViewModel.connect and calls onConnected. Both fields start from values in the private
 * "op_prefs" preferences file. They live in saveable state while the operator types. Trimmed
 * values are written back on every successful connect, so the next visit starts with the last
 * values used. The name field's Next key moves focus to the server field, and the Done key and the
 * button both go through the same local connect function.
 */
package com.prirotra.sar.ui.screens.operator

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirotra.sar.ui.i18n.Text
import com.prirotra.sar.ui.theme.safeTeal

private val BgMain   = Color(0xFF0F1419)
private val BgCard   = Color(0xFF1A2027)
private val TextPrim = Color(0xFFE9EDEF)
private val TextMuted = Color(0xFF6B7884)
private val BorderC  = Color(0x12FFFFFF)

@Composable
fun OperatorLoginScreen(
    viewModel: OperatorViewModel,
    onConnected: () -> Unit,
) {
    val ctx     = LocalContext.current
    // remember keeps one preferences handle across recompositions, so the lookup is not repeated
    // on every pass.
    val prefs   = remember { ctx.getSharedPreferences("op_prefs", Context.MODE_PRIVATE) }
    // The preference read only seeds the state on first composition. After that, rememberSaveable
    // keeps what was typed across configuration changes, so a rotation does not reset the field.
    var name    by rememberSaveable { mutableStateOf(prefs.getString("op_name", "") ?: "") }
    var server  by rememberSaveable { mutableStateOf(prefs.getString("op_server", "") ?: "") }
    // Shared by the name field's Next action and the server field's modifier. requestFocus only
    // works once the requester is attached to that field.
    val serverFocus = remember { FocusRequester() }

    // Saves the trimmed inputs and connects, only when both are filled in
    fun connect() {
        val n = name.trim(); val s = server.trim()
        if (n.isNotBlank() && s.isNotBlank()) {
            // Values are stored before connecting and navigating, and apply() writes them without
            // blocking the UI thread. Because the trimmed strings are stored, an entry like "  op1
            // " comes back as "op1" next time.
            prefs.edit().putString("op_name", n).putString("op_server", s).apply()
            viewModel.connect(s, n); onConnected()
        }
    }

    // imePadding shrinks the box by the keyboard height, so the centered card moves up instead of
    // being covered while typing.
    Box(
        Modifier.fillMaxSize().background(BgMain).imePadding(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .background(BgCard, RoundedCornerShape(20.dp))
                .padding(28.dp),
            horizontalAlignment   = Alignment.CenterHorizontally,
            verticalArrangement   = Arrangement.spacedBy(18.dp),
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "PRIROTRA",
                    style = TextStyle(
                        color = safeTeal.copy(alpha = .6f),
                        fontSize = 11.sp, fontWeight = FontWeight.W300, letterSpacing = 7.sp,
                    ),
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "Operator",
                    style = TextStyle(color = TextPrim, fontSize = 24.sp, fontWeight = FontWeight.Bold),
                )
            }

            // Both fields share one color set. The container fill is the same whether focused or
            // not, so only the border, label and cursor change on focus.
            val fc = OutlinedTextFieldDefaults.colors(
                focusedTextColor     = TextPrim,    unfocusedTextColor     = TextPrim,
                focusedContainerColor   = Color(0xFF1E252D), unfocusedContainerColor = Color(0xFF1E252D),
                cursorColor          = safeTeal,
                focusedBorderColor   = safeTeal,    unfocusedBorderColor   = BorderC,
                focusedLabelColor    = safeTeal,    unfocusedLabelColor    = TextMuted,
            )

            // Words capitalization suits a person's name. The Next action jumps straight to the
            // server field through serverFocus.
            OutlinedTextField(
                value         = name,
                onValueChange = { name = it },
                modifier      = Modifier.fillMaxWidth(),
                label         = { Text("Nume operator") },
                singleLine    = true,
                shape         = RoundedCornerShape(12.dp),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction      = ImeAction.Next,
                ),
                keyboardActions = KeyboardActions(onNext = { serverFocus.requestFocus() }),
                colors        = fc,
            )

            // KeyboardType.Uri asks for a keyboard suited to addresses. Done calls connect(),
            // which keeps its own blank check because this action is not gated by the button's
            // enabled flag.
            OutlinedTextField(
                value         = server,
                onValueChange = { server = it },
                modifier      = Modifier.fillMaxWidth().focusRequester(serverFocus),
                label         = { Text("Server (https://… sau wss://…)") },
                singleLine    = true,
                shape         = RoundedCornerShape(12.dp),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Uri,
                    imeAction    = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = { connect() }
                ),
                colors        = fc,
            )

            // isNotBlank already ignores whitespace, so this matches the trimmed check in
            // connect(). A name of only spaces keeps the button disabled, and the button is
            // enabled exactly when connect() would proceed.
            val ok = name.isNotBlank() && server.isNotBlank()
            Button(
                onClick = { connect() },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled  = ok,
                shape    = RoundedCornerShape(12.dp),
                colors   = ButtonDefaults.buttonColors(
                    containerColor           = safeTeal,      contentColor          = Color(0xFF04231A),
                    disabledContainerColor   = safeTeal.copy(alpha = .35f),
                    disabledContentColor     = Color(0xFF04231A).copy(alpha = .5f),
                ),
            ) { Text("Conectează", fontWeight = FontWeight.Bold) }
        }
    }
}
