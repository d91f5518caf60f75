/*
 * Translates the app's Romanian interface text into English at display time and provides Text
 * composables that apply the translation automatically. A string first goes through an exact
 * lookup in the EN table, then the same lookup with surrounding whitespace stripped and restored,
 * then an ordered list of regexes for text that carries numbers, names or messages; anything still
 * unmatched is shown as written. The String Text overload checks the LocalLang composition local,
 * while tr checks Lang.code and, not being composable, can be called outside composition. Call
 * sites keep passing Romanian text, so each new or reworded string needs a key or pattern here to
 * appear in English.
 */
package com.prirotra.sar.ui.i18n

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

/**
 * Exact-match table from Romanian source text to English. A key must equal the caller's string
 * character for character: a single ellipsis character and three dots are different keys, which is
 * why both listening variants appear, and any change of punctuation or wording at a call site
 * quietly falls back to Romanian. Where a key appears more than once, mapOf keeps the later pair,
 * so the last value wins; the repeated keys here carry identical values. Entries with embedded
 * line breaks, such as the numbered step lists, match only when the caller's text has the same
 * breaks.
 */
private val EN = mapOf(
    // --- UI generic ---
    "Trimiterea a fost anulat\u0103. Nu a plecat nimic." to
        "Sending was cancelled. Nothing was sent.",
    "Anuleaz\u0103" to "Cancel",
    "Ajutorul a plecat." to "Help is on its way.",
    "Se trimite ajutorul\u2026" to "Sending help\u2026",
    "Actualizare disponibil\u0103" to "Update available",
    "Actualizeaz\u0103" to "Update",
    "Mai t\u00e2rziu" to "Later",
    "Se descarc\u0103 actualizarea" to "Downloading the update",
    "Permite instalarea" to "Allow the installation",
    "Pentru a instala actualizarea, permite aplica\u021biei PRIROTRA s\u0103 instaleze aplica\u021bii. Apoi te \u00eentorci aici \u0219i instalarea porne\u0219te singur\u0103." to
        "To install the update, allow the ORBIT app to install apps. Then come back here and the installation starts by itself.",
    "Deschide set\u0103rile" to "Open settings",
    "Actualizarea nu a mers" to "The update failed",
    "Re\u00eencearc\u0103" to "Try again",
    "\u00cenchide" to "Close",
    "Serverul nu a dat fi\u0219ierul" to "The server did not give the file",
    "Fi\u0219ierul desc\u0103rcat nu e complet. \u00cencearc\u0103 din nou." to
        "The downloaded file is incomplete. Try again.",
    "Desc\u0103rcarea a e\u0219uat. Verific\u0103 conexiunea \u0219i \u00eencearc\u0103 din nou." to
        "The download failed. Check the connection and try again.",
    "\u00cenchide apelul" to "Hang up",
    "\u00cenapoi" to "Back",
    "Apeleaz\u0103" to "Call",
    "Poz\u0103" to "Photo",
    "Scrie un mesaj" to "Type a message",
    "Trimite o poz\u0103" to "Send a photo",
    "Ascult\u0103\u2026" to "Listening\u2026",
    "Trimite" to "Send",
    "Vorbe\u0219te" to "Speak",
    "Se proceseaz\u0103..." to "Processing...",
    "Ascult\u0103..." to "Listening...",
    "Apel SOS" to "SOS call",
    "te sun\u0103\u2026" to "is calling\u2026",
    "Refuz\u0103" to "Decline",
    "R\u0103spunde" to "Answer",
    "Transcriere" to "Transcript",
    "Dezactivat" to "Off",
    "Activ" to "On",
    "Apel \u00eenceput" to "Call started",
    "Apel \u00eencheiat" to "Call ended",
    "Apel pierdut" to "Missed call",
    "AMI a preluat apelul (chat nepreluat)" to "AMI took over the call",
    "Operatorul a ie\u0219it" to "The operator left",
    "Operatorul a refuzat apelul" to "The operator declined the call",
    "Alerta SOS a ajuns la server" to "The SOS alert reached the server",
    "Eroare la trimiterea SOS" to "Error sending the SOS",
    "Nu am putut citi poza" to "I couldn't read the photo",
    "Poza nu s-a trimis" to "The photo wasn't sent",
    "\u0218terge mesajul" to "Delete message",
    "Ascunde mesajul" to "Hide message",
    "Conversa\u021bia s-a \u00eencheiat. Pentru o urgen\u021b\u0103 nou\u0103, trimite din nou SOS." to
        "The conversation has ended. For a new emergency, send SOS again.",
    "Serverul nu r\u0103spunde \u00eenc\u0103. Alerta se retrimite singur\u0103." to
        "The server isn't answering yet. The alert is being resent automatically.",
    "F\u0103r\u0103 microfon nu pot r\u0103spunde la apel." to
        "I can't answer the call without the microphone.",
    "\u00cenchide apelul ca s\u0103 scrii cu vocea." to
        "Hang up the call to type by voice.",
    "Nu am g\u0103sit o aplica\u021bie de SMS." to
        "I couldn't find an SMS app.",
    "Atinge cifra ca s\u0103 anulezi" to "Tap the number to cancel",
    "Loca\u021bia ta" to "Your location",
    "ID SOS" to "SOS ID",
    "Se trimite SOS-ul..." to "Sending the SOS...",
    "SOS trimis. Scrie detalii sau apas\u0103 microfon." to
        "SOS sent. Write details or tap the microphone.",
    "Ajutor instant. Oriunde." to "Instant help. Anywhere.",
    // --- Set\u0103ri ---
    "Set\u0103ri" to "Settings",
    "Limba asistentului AMI" to "AMI assistant language",
    "AMI \u00ee\u021bi r\u0103spunde \u00een limba aleas\u0103 aici." to
        "AMI answers you in the language chosen here.",
    "Rom\u00e2n\u0103" to "Romanian",
    "English" to "English",
    "Timp SOS" to "SOS timer",
    "Timp \u00een care po\u021bi anula SOS-ul" to "Time you have to cancel the SOS",
    "Sunet \u0219i vibra\u021bii" to "Sound and vibration",
    "Sunet \u0219i vibra\u021bii SOS" to "SOS sound and vibration",
    "Feedback la activare SOS, mesaje trimise \u0219i operator conectat" to
        "Feedback when the SOS starts, when messages are sent and when an operator connects",
    "Gesturi SOS" to "SOS gestures",
    "Detectate chiar \u0219i cu ecranul blocat sau aplica\u021bia \u00eenchis\u0103" to
        "Detected even with the screen locked or the app closed",
    "Gesturi SOS inactive" to "SOS gestures inactive",
    "Dac\u0103 apare \"Acces refuzat\", urmeaz\u0103 pa\u0219ii:" to
        "If you see \"Access denied\", follow these steps:",
    "1. Set\u0103ri \u2192 Aplica\u021bii \u2192 SKYTHO\n2. Apas\u0103 \u22ee (col\u021b dreapta sus)\n3. \"Permite set\u0103ri restric\u021bionate\"\n4. Apoi apas\u0103 butonul de mai jos" to
        "1. Settings \u2192 Apps \u2192 ORBIT\n2. Tap \u22ee (top right)\n3. \"Allow restricted settings\"\n4. Then tap the button below",
    "1. Info Aplica\u021bie" to "1. App info",
    "2. Activeaz\u0103" to "2. Enable",
    "Detectare gesturi activ\u0103" to "Gesture detection active",
    "Test gest" to "Gesture test",
    "Apas\u0103 Volum + \u0219i Volum \u2212 \u00een acela\u0219i timp, de 5 ori. Fiecare pereche num\u0103rat\u0103 face o scurt\u0103 vibra\u021bie." to
        "Press Volume + and Volume \u2212 at the same time, 5 times. Each counted pair gives a short vibration.",
    "\u00cenc\u0103 nu am primit nicio ap\u0103sare de volum." to
        "I haven't received any volume press yet.",
    "Google Assistant" to "Google Assistant",
    "Spune \u201eHey Google, deschide Sky SOS\u201d \u0219i alerta porne\u0219te singur\u0103." to
        "Say \"Hey Google, open Orbit SOS\" and the alert starts by itself.",
    "Ca s\u0103 mearg\u0103 mai sigur \u0219i cu telefonul blocat, creeaz\u0103 o rutin\u0103:\n1. Deschide Google Assistant \u2192 Rutine \u2192 Rutin\u0103 nou\u0103\n2. La \u201eC\u00e2nd\u201d, alege \u201eSpun\u201d \u0219i scrie \u201eSOS Skytho\u201d\n3. La \u201eAc\u021biuni\u201d, alege \u201eDeschide o aplica\u021bie\u201d \u2192 Sky SOS\n4. Salveaz\u0103, apoi spune: \u201eHey Google, SOS Skytho\u201d" to
        "To make it more reliable, also with the phone locked, create a routine:\n1. Open Google Assistant \u2192 Routines \u2192 New routine\n2. Under \"When\", choose \"I say\" and type \"SOS Orbit\"\n3. Under \"Actions\", choose \"Open an app\" \u2192 Orbit SOS\n4. Save, then say: \"Hey Google, SOS Orbit\"",
    "Testeaz\u0103 acum (ca Assistant)" to "Test now (as Assistant does)",
    "Volum + \u0219i Volum \u2212 ap\u0103sate simultan \u00d7 5" to
        "Volume + and Volume \u2212 pressed together \u00d7 5",
    "Apas\u0103 butoanele de volum sus \u0218I jos \u00een acela\u0219i timp, de 5 ori \u00een 8 secunde. Func\u021bioneaz\u0103 chiar \u0219i cu ecranul blocat sau stins. Necesit\u0103 activarea serviciului de accesibilitate." to
        "Press the volume up AND down buttons at the same time, 5 times within 8 seconds. It works even with the screen locked or off. It needs the accessibility service to be enabled.",
    "Numele, data na\u0219terii, sexul \u0219i telefonul sunt obligatorii. Datele medicale sunt op\u021bionale \u0219i ajut\u0103 echipele SAR \u00een caz de urgen\u021b\u0103; le po\u021bi completa \u0219i mai t\u00e2rziu din Set\u0103ri." to
        "Name, date of birth, gender and phone are required. Medical data is optional and helps the rescue teams in an emergency; you can also fill it in later from Settings.",
    "Data na\u0219terii *" to "Date of birth *",
    "Alege data (zz.ll.aaaa)" to "Pick the date (dd.mm.yyyy)",
    "Sex *" to "Gender *",
    "Sex" to "Gender",
    "Masculin" to "Male",
    "Feminin" to "Female",
    "Altul" to "Other",
    "Num\u0103r de telefon *" to "Phone number *",
    "Introdu un num\u0103r de telefon valid" to "Enter a valid phone number",
    "Date medicale (op\u021bional)" to "Medical data (optional)",
    "Contact de urgen\u021b\u0103 (op\u021bional)" to "Emergency contact (optional)",
    "Note suplimentare (op\u021bional)" to "Extra notes (optional)",
    "Anuleaz\u0103" to "Cancel",
    "Profilul t\u0103u" to "Your profile",
    "Salveaz\u0103" to "Save",
    "Editeaz\u0103" to "Edit",
    "Nume complet" to "Full name",
    "Telefon" to "Phone",
    "Data na\u0219terii (zz.ll.aaaa)" to "Date of birth (dd.mm.yyyy)",
    "Grupa de s\u00e2nge" to "Blood type",
    "Alergii" to "Allergies",
    "Condi\u021bii medicale" to "Medical conditions",
    "Medicamente curente" to "Current medications",
    "Note adi\u021bionale" to "Additional notes",
    "Profil salvat cu succes" to "Profile saved",
    "Contacte de urgen\u021b\u0103" to "Emergency contacts",
    "Nu ai contacte de urgen\u021b\u0103 ad\u0103ugate" to "You haven't added any emergency contacts",
    "F\u0103r\u0103 nume" to "No name",
    "\u0218terge" to "Delete",
    "Din agend\u0103" to "From contacts",
    "Manual" to "Manual",
    "Nume" to "Name",
    "Adaug\u0103 contact" to "Add contact",
    "Tem\u0103" to "Theme",
    "Tem\u0103 \u00eentunecat\u0103" to "Dark theme",
    "Tem\u0103 deschis\u0103" to "Light theme",
    "Schimb\u0103 aspectul aplica\u021biei \u0219i al chatului" to "Change how the app and the chat look",
    "Contul meu" to "My account",
    "Deconectare" to "Sign out",
    "Datele medicale ajut\u0103 echipele SAR \u00een caz de urgen\u021b\u0103. Po\u021bi completa mai t\u00e2rziu din Set\u0103ri." to
        "Medical data helps the rescue teams in an emergency. You can fill it in later from Settings.",
    "Informa\u021bii personale" to "Personal information",
    "Nume complet *" to "Full name *",
    "Minimum 2 caractere" to "At least 2 characters",
    "Num\u0103r de telefon" to "Phone number",
    "Date medicale" to "Medical data",
    "Grup\u0103 de s\u00e2nge" to "Blood type",
    "Afec\u021biuni medicale" to "Medical conditions",
    "Contact de urgen\u021b\u0103" to "Emergency contact",
    "Nume contact urgen\u021b\u0103" to "Emergency contact name",
    "Telefon contact urgen\u021b\u0103" to "Emergency contact phone",
    "Note suplimentare" to "Extra notes",
    "Orice informa\u021bie util\u0103 pentru salvatori" to "Anything useful for the rescuers",
    "Se salveaz\u0103..." to "Saving...",
    "Finalizare" to "Finish",
    "Cont Google creat cu succes" to "Google account created",
    "Cont creat cu succes" to "Account created",
    "Completeaz\u0103-\u021bi profilul" to "Complete your profile",
    "Intr\u0103 cu Google" to "Sign in with Google",
    "  sau  " to "  or  ",
    "Email sau utilizator" to "Email or username",
    "\u00cenainte" to "Next",
    "Am uitat parola?" to "Forgot password?",
    "Bun venit \u00eenapoi." to "Welcome back.",
    "Continu\u0103 cu Email" to "Continue with Email",
    "Continu\u0103 cu Google" to "Continue with Google",
    "Bun venit \u00eenapoi" to "Welcome back",
    "Autentific\u0103-te cu adresa de email" to "Sign in with your email address",
    "Email" to "Email",
    "Parol\u0103" to "Password",
    "Ai uitat parola?" to "Forgot your password?",
    "Intr\u0103 \u00een cont" to "Sign in",
    "Nu ai cont?" to "Don't have an account?",
    "\u00cenregistreaz\u0103-te" to "Sign up",
    "Cont nou" to "New account",
    "Creeaz\u0103-\u021bi contul SKYTHO" to "Create your ORBIT account",
    "Confirm\u0103 parola" to "Confirm password",
    "Parolele nu coincid" to "Passwords don't match",
    "Continu\u0103" to "Continue",
    "Ai deja cont?" to "Already have an account?",
    "Autentific\u0103-te" to "Sign in",
    "Verific\u0103 email-ul" to "Check your email",
    "Verific\u0103" to "Verify",
    "Nu ai primit codul? Retrimite" to "Didn't get the code? Resend",
    "Email trimis!" to "Email sent!",
    "\u00cenapoi la autentificare" to "Back to sign in",
    "Resetare parol\u0103" to "Reset password",
    "Introdu email-ul contului t\u0103u \u0219i \u00ee\u021bi vom trimite un link pentru a-\u021bi reseta parola." to
        "Enter your account email and we'll send you a link to reset your password.",
    "Trimite link de resetare" to "Send reset link",
    "Slab\u0103" to "Weak",
    "Medie" to "Fair",
    "Bun\u0103" to "Good",
    "Puternic\u0103" to "Strong",
    "Adres\u0103 de email invalid\u0103" to "Invalid email address",
    "Autentificarea a fost anulat\u0103." to "Sign-in was cancelled.",
    "Autentificarea Google a e\u0219uat. Asigur\u0103-te c\u0103 ai un cont Google pe dispozitiv." to
        "Google sign-in failed. Make sure there is a Google account on the device.",
    "Adresa de email este deja folosit\u0103. Autentific\u0103-te sau reseteaz\u0103 parola." to
        "This email address is already in use. Sign in or reset your password.",
    "Email sau parol\u0103 incorect\u0103." to "Incorrect email or password.",
    "Adresa de email nu este valid\u0103." to "The email address is not valid.",
    "Parola trebuie s\u0103 aib\u0103 cel pu\u021bin 6 caractere." to
        "The password must be at least 6 characters.",
    "Eroare de re\u021bea. Verific\u0103 conexiunea la internet." to
        "Network error. Check your internet connection.",
    "Nu exist\u0103 niciun cont cu aceast\u0103 adres\u0103 de email." to
        "There is no account with this email address.",
    "Prea multe \u00eencerc\u0103ri. A\u0219teapt\u0103 c\u00e2teva minute \u0219i \u00eencearc\u0103 din nou." to
        "Too many attempts. Wait a few minutes and try again.",
    "\u00cenregistrare e\u0219uat\u0103" to "Sign-up failed",
    "Autentificare e\u0219uat\u0103" to "Sign-in failed",
    "Nu am putut trimite emailul de verificare." to "I couldn't send the verification email.",
    "Nu exist\u0103 un cod activ." to "There is no active code.",
    "Codul a expirat. Solicit\u0103 un cod nou." to "The code has expired. Request a new one.",
    "Cod incorect. Verific\u0103 \u0219i \u00eencearc\u0103 din nou." to
        "Incorrect code. Check and try again.",
    "Eroare de verificare." to "Verification error.",
    "Prea multe \u00eencerc\u0103ri gre\u0219ite. Solicit\u0103 un cod nou." to
        "Too many wrong attempts. Request a new code.",
    "Nu m-am putut conecta la server" to "I couldn't connect to the server",
    "Permisiune necesar\u0103 pentru SOS" to "Permission needed for SOS",
    "PRIROTRA are nevoie de permisiunea \"Notific\u0103ri pe ecran complet\" pentru a deschide automat SOS-ul pe ecranul de blocare c\u00e2nd detecteaz\u0103 un gest de urgen\u021b\u0103." to
        "ORBIT needs the \"Full-screen notifications\" permission to open the SOS automatically on the lock screen when it detects an emergency gesture.",
    "Activeaz\u0103 acum" to "Enable now",
    "Nu acum" to "Not now",
    "Sky SOS \u2014 Activeaz\u0103 PRIROTRA SOS" to "Orbit SOS \u2014 Start ORBIT SOS",
    "Activeaz\u0103 SOS pe PRIROTRA" to "Start SOS on ORBIT",
    "\u26a0\ufe0f SOS ACTIVAT" to "\u26a0\ufe0f SOS ACTIVATED",
    "Gest detectat \u2014 apas\u0103 pentru a deschide SOS" to "Gesture detected \u2014 tap to open SOS",
    "PRIROTRA Activ" to "ORBIT Active",
    "Volum + \u0219i \u2212 simultan \u00d7 5 \u2192 SOS" to "Volume + and \u2212 together \u00d7 5 \u2192 SOS",
    "Volum +" to "Volume +",
    "Volum \u2212" to "Volume \u2212",
    "SOS! Am nevoie de ajutor." to "SOS! I need help.",
    " Loca\u021bia mea: " to " My location: ",
    "A\u021bi fost suspendat permanent din motivul:" to "You have been permanently suspended for the reason:",
    "Dac\u0103 crede\u021bi c\u0103 nu este corect motivul ne pute\u021bi contacta prin emailul:" to "If you think this is wrong, you can contact us at:",
    "Nicio transcriere" to "No transcript",
    "Transcrierea va ap\u0103rea aici \u00een timpul apelului." to "The transcript will appear here during the call.",
    "Tu" to "You",
    "Export\u0103 transcriere" to "Export transcript",
    "Transcriere apel" to "Call transcript",
    "Export\u0103 JSON" to "Export JSON",
    "Se \u00eencarc\u0103\u2026" to "Loading\u2026",
    "Niciun mesaj \u00eenc\u0103." to "No messages yet.",
    "Ast\u0103zi" to "Today",
    "Preia chat-ul pentru a scrie\u2026" to "Take the chat to write\u2026",
    "Mesaj\u2026" to "Message\u2026",
    "Apel activ" to "Active call",
    "Se apeleaz\u0103\u2026" to "Calling\u2026",
    "Preia" to "Take",
    "Elibereaz\u0103" to "Release",
    "\u00cenchide" to "Close",
    "\u00cen apel" to "In call",
    "Se conecteaz\u0103\u2026" to "Connecting\u2026",
    "Deconectat" to "Disconnected",
    "Se reconecteaz\u0103\u2026" to "Reconnecting\u2026",
    "Niciun SOS activ" to "No active SOS",
    "glum\u0103" to "joke",
    "URGENT" to "URGENT",
    "dron\u0103" to "drone",
    "PRIROTRA Operator" to "ORBIT Operator",
    "Nume operator" to "Operator name",
    "Server (https://\u2026 sau wss://\u2026)" to "Server (https://\u2026 or wss://\u2026)",
    "Conecteaz\u0103" to "Connect",
    "Operator" to "Operator",
    "Utilizator" to "User",
    "Eroare microfon \u2014 verific\u0103 permisiunea" to "Microphone error \u2014 check the permission",
    "Permisiune microfon refuzat\u0103" to "Microphone permission denied",
    "Recunoa\u0219tere ocupat\u0103 \u2014 \u00eencearc\u0103 din nou" to "Recognition busy \u2014 try again",
    "Eroare re\u021bea \u2014 recunoa\u0219terea vocal\u0103 necesit\u0103 internet" to "Network error \u2014 voice recognition needs internet",
    "Eroare server recunoa\u0219tere vocal\u0103" to "Voice recognition server error",
    "Recunoa\u0219terea vocal\u0103 nu este disponibil\u0103 pe acest dispozitiv" to "Voice recognition isn't available on this device",
)

/**
 * Fallback for text built at run time around numbers, names or messages. Each regex must match the
 * whole trimmed string, and the list is tried top to bottom, so the first full match decides.
 * Captured groups are copied as they are unless passed through mins or volume, so an operator name
 * or server message stays untranslated. 'SOS se trimite în 1 secundă' gives '... 1 second', and
 * any other count gives 'seconds'. Some patterns fold variants together: 'Așteaptă 30s.' and
 * 'Așteaptă 30 secunde.' both become 'Wait 30 seconds.', and the help-leaves pattern drops its
 * optional tap-to-cancel sentence.
 */
private val PATTERNS: List<Pair<Regex, (MatchResult) -> String>> = listOf(
    Regex("SOS se trimite în (\\d+) (?:secundă|secunde)") to { m -> "SOS is sent in ${m.groupValues[1]} ${if (m.groupValues[1] == "1") "second" else "seconds"}" },
    Regex("Countdown înainte de trimitere SOS: (\\d+)s") to { m -> "Countdown before the SOS is sent: ${m.groupValues[1]}s" },
    Regex("Perechi numărate: (\\d+) din 5") to { m -> "Pairs counted: ${m.groupValues[1]} of 5" },
    Regex("Apăsări de volum primite: (\\d+) · ultima: (.+)") to { m -> "Volume presses received: ${m.groupValues[1]} · last: ${m.groupValues[2].volume()}" },
    Regex("(.+) a preluat SOS-ul") to { m -> "${m.groupValues[1]} took over your SOS" },
    Regex("Apel încheiat · (\\d+:\\d{2})") to { m -> "Call ended · ${m.groupValues[1]}" },
    Regex("Apel AMI încheiat · (\\d+:\\d{2})") to { m -> "AMI call ended · ${m.groupValues[1]}" },
    Regex("(.+) estimează sosirea în aproximativ (.+)\\.") to { m -> "${m.groupValues[1]} estimates arrival in about ${m.groupValues[2].mins()}." },
    Regex("(.+) și-a modificat estimarea: sosire în aproximativ (.+)\\.") to { m -> "${m.groupValues[1]} changed its estimate: arrival in about ${m.groupValues[2].mins()}." },
    Regex("Eroare la export: (.+)") to { m -> "Export error: ${m.groupValues[1]}" },
    Regex("Eroare: (.+)") to { m -> "Error: ${m.groupValues[1]}" },
    Regex("Eroare server: (.+)") to { m -> "Server error: ${m.groupValues[1]}" },
    Regex("Eroare de rețea: (.+)") to { m -> "Network error: ${m.groupValues[1]}" },
    Regex("Eroare la autentificarea Google: (.+)") to { m -> "Google sign-in error: ${m.groupValues[1]}" },
    Regex("Prea multe încercări\\. Așteaptă (\\d+) ?(?:secunde|s)\\.") to { m -> "Too many attempts. Wait ${m.groupValues[1]} seconds." },
    Regex("Am trimis un cod de 6 cifre la\\n(.+)") to { m -> "We sent a 6-digit code to\n${m.groupValues[1]}" },
    Regex("Verifică-ți căsuța poștală la (.+) și urmează instrucțiunile pentru a-ți reseta parola\\.") to { m -> "Check your inbox at ${m.groupValues[1]} and follow the instructions to reset your password." },
    Regex("Preluat de (.+) · (.+)") to { m -> "Taken by ${m.groupValues[1]} · ${m.groupValues[2]}" },
    Regex("Preluat de (.+)") to { m -> "Taken by ${m.groupValues[1]}" },
    Regex("Apel · (.+)") to { m -> "Call · ${m.groupValues[1]}" },
    Regex("Neadministrat · (.+)") to { m -> "Unassigned · ${m.groupValues[1]}" },
    Regex("Nu am putut trimite codul de verificare\\. Ți-am trimis un link de confirmare la (.+)\\.") to { m -> "I couldn't send the verification code. I've sent a confirmation link to ${m.groupValues[1]}." },
    Regex("Nume: (.+)") to { m -> "Name: ${m.groupValues[1]}" },
    Regex("Versiunea (.+) este gata \\((.+) MB\\)\\. Vrei să actualizezi acum\\?") to { m -> "Version ${m.groupValues[1]} is ready (${m.groupValues[2]} MB). Do you want to update now?" },
    Regex("Serverul nu a dat fișierul \\(cod (\\d+)\\)\\.") to { m -> "The server did not give the file (code ${m.groupValues[1]})." },
    Regex("Ajutorul pleacă în (\\d+) s\\.(?: Apasă aici ca să anulezi\\.)?") to { m -> "Help leaves in ${m.groupValues[1]} s." },
    Regex("Trimit ajutorul\\. Ai (\\d+) secunde să anulezi, dacă nu e nevoie\\.") to { m -> "I'm sending help. You have ${m.groupValues[1]} seconds to cancel it if it isn't needed." },
)

/**
 * Turns the duration captured by the two arrival-estimate patterns into English by plain substring
 * replacement in a fixed order. Plural 'minute' is replaced before the whole-word singular
 * 'minut'; in the reverse order, '1 minut' would become '1 minute' and then '1 minutes'. The \b
 * boundaries keep the singular rule from touching the 'minutes' just produced. Example: '1 oră și
 * 5 minute' becomes '1 oră și 5 minutes', then '1 hour și 5 minutes', then '1 hour and 5 minutes'.
 */
private fun String.mins(): String = replace("minute", "minutes").replace(Regex("\\bminut\\b"), "minute").replace("ore", "hours").replace("oră", "hour").replace(" și ", " and ")
/**
 * Used only by the volume-press pattern: 'Volum +' becomes 'Volume +' and 'Volum −' becomes
 * 'Volume −'. Because this is a plain substring replacement, the rest of the captured group is
 * left as it came.
 */
private fun String.volume(): String = replace("Volum", "Volume")

/** Traducerea GENERALĂ: lookup exact → trim → regex. Default = textul original (ro). */
fun translate(s: String): String {
    // Blank input, whether empty or whitespace only, comes back unchanged before any lookup.
    // Without this check, a whitespace-only string would trim to empty and run through the pattern
    // list, where every regex needs literal text and none can match.
    if (s.isBlank()) return s
    // The exact lookup runs on the untrimmed string first, so keys that deliberately contain
    // padding, like the spaced separator between sign-in options, match here with their spaces
    // intact.
    EN[s]?.let { return it }
    // The trimmed copy feeds both the whitespace-preserving lookup below and the pattern pass.
    val t = s.trim()
    // Runs only when trimming removed something; otherwise it would just repeat the lookup above.
    // The translation is put back between the original padding: substringBefore(t) yields the
    // leading run and substringAfterLast(t) the trailing run, so '  Trimite\n' becomes '  Send\n'.
    // If the trimmed text is not a key either, control falls through to the patterns.
    if (t != s) EN[t]?.let { return s.substringBefore(t) + it + s.substringAfterLast(t) }
    // Patterns see the trimmed text and return only the English built from it, so surrounding
    // whitespace is dropped on this path, unlike the exact lookups above. The regexes are compiled
    // once, when the top-level list is initialised, so each call only runs the matching.
    for ((re, f) in PATTERNS) re.matchEntire(t)?.let { return f(it) }
    // Nothing matched: the original string is returned untouched, whitespace included, so an
    // English screen shows Romanian for any text that is in neither EN nor PATTERNS, instead of an
    // empty or error value.
    return s
}

/** Traduce textul doar când limba aplicației este engleza. */
fun tr(s: String): String = if (Lang.code == "en") translate(s) else s

// ─── Overload-uri Text (varianta cu String se traduce automat) ─────────────
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = LocalTextStyle.current
) {
    // Only the exact code "en" turns translation on. Any other value shows the text as given,
    // including the "ro" default that LocalLang supplies when no ancestor provides one. Because
    // LocalLang is a static composition local, providing a new value recomposes everything under
    // the provider, so every Text using this overload runs translate again after a language
    // change. translate runs on every recomposition with no caching, which costs a map lookup and,
    // on a miss, a scan of the pattern list.
    val shown = if (LocalLang.current == "en") translate(text) else text
    // The name is fully qualified so the call reaches the Material 3 composable. An unqualified
    // Text with a String argument would resolve to this same-package overload and recurse without
    // end. Named arguments keep each parameter tied to its Material counterpart.
    androidx.compose.material3.Text(
        text = shown, modifier = modifier, color = color, fontSize = fontSize,
        fontStyle = fontStyle, fontWeight = fontWeight, fontFamily = fontFamily,
        letterSpacing = letterSpacing, textDecoration = textDecoration, textAlign = textAlign,
        lineHeight = lineHeight, overflow = overflow, softWrap = softWrap,
        maxLines = maxLines, minLines = minLines, onTextLayout = onTextLayout, style = style
    )
}

/**
 * Styled text passes through untranslated whatever LocalLang holds, so annotated strings show
 * their source text in every language. Callers that import this package's Text still get an
 * AnnotatedString variant under the same name. inlineContent and the non-null onTextLayout default
 * are forwarded to Material as received.
 */
@Composable
fun Text(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    inlineContent: Map<String, InlineTextContent> = emptyMap(),
    onTextLayout: (TextLayoutResult) -> Unit = {},
    style: TextStyle = LocalTextStyle.current
) {
    // Arguments are passed positionally, so their order has to follow the Material 3
    // AnnotatedString signature. fontSize, letterSpacing and lineHeight are all TextUnit, so a
    // shifted position among them would still compile while styling the wrong property. As in the
    // String overload, the qualified name keeps the call from reaching this overload again.
    androidx.compose.material3.Text(
        text, modifier, color, fontSize, fontStyle, fontWeight, fontFamily,
        letterSpacing, textDecoration, textAlign, lineHeight, overflow, softWrap,
        maxLines, minLines, inlineContent, onTextLayout, style
    )
}

/** Limba curentă a aplicației — compoziția citește această local și traduce. */
val LocalLang: ProvidableCompositionLocal<String> = staticCompositionLocalOf { "ro" }
