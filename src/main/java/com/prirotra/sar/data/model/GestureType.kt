/*
 * Supported gesture types, each with a Romanian display label and description.
 */
package com.prirotra.sar.data.model

enum class GestureType(val label: String, val description: String) {
    /**
     * This is the only entry; its text asks the user to press both volume keys five times within
     * eight seconds.
     */
    SIMULTANEOUS_VOLUME_5X(
        "Volum + și Volum − apăsate simultan × 5",
        "Apasă butoanele de volum sus ȘI jos în același timp, de 5 ori în 8 secunde. " +
        "Funcționează chiar și cu ecranul blocat sau stins. " +
        "Necesită activarea serviciului de accesibilitate."
    )
}
