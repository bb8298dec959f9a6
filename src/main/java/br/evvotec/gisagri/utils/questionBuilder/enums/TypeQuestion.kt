/*
 * Turns a type name from outside into a TypeQuestion, with STRING as the fallback, and rewrites a
 * mask's placeholder symbol into the form MaskedEditText is given.
 */
package br.evvotec.gisagri.utils.questionBuilder.enums

import com.vicmikhailau.maskededittext.MaskedEditText
import java.util.Locale

enum class TypeQuestion(val value: String) {
    STRING("string"),
    LONG("long"),
    SELECT("enum"),
    DATE("date"),
    ANEXO("attachment"),
    BOOLEAN("boolean"),
    NUMBER("number"),
    SUBFORM("subform");

    companion object {
        fun getType(name: String): TypeQuestion {
            // Lowercasing first lets "Date" match "date"; "string" and unknown names fall through
            // to STRING.
            return when (name.toLowerCase(Locale.getDefault())) {
                LONG.value -> LONG
                SELECT.value -> SELECT
                ANEXO.value -> ANEXO
                SUBFORM.value -> SUBFORM
                DATE.value -> DATE
                BOOLEAN.value -> BOOLEAN
                NUMBER.value -> NUMBER
                else -> STRING
            }
        }

        fun setMask(editText: MaskedEditText, mask: String) {
            // Checks run in order, so "##@" is set unchanged; masks without these symbols set
            // nothing.
            if (mask.contains('#')) {
                editText.setMask(mask)
            } else if (mask.contains('@')) {
                editText.setMask(mask.replace('@', '?'))
            } else if (mask.contains('*')) {
                editText.setMask(mask.replace('*', 'A'))
            }
        }
    }
}
