package pt.aldalor.mafra_experience

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment

class BOForm : Fragment() {
    private var answers: MutableMap<Int, String>? = null
    private var answersToSend: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.bo_form, container, false)
        // The "INFO_THEME" argument is required, and a missing value throws at theme!!.
        val theme = requireArguments().getString("INFO_THEME")
        Utils.navigationBar(v!!, theme!!, requireActivity())
        /* Initialize map */
        answers = HashMap()
        answersToSend = ""
        /* Find form */
        val form = v.findViewById<LinearLayout>(R.id.container)
        return v
    }

    enum class AVAL_TYPES {
        SMILES("SMILES"),  /* Uses smiles to indicate option */
        TEXT("TEXT"),  /* Uses text box so user can give a feedback */
        SINGLE_CHOICE("SINGLECHOICE"),  /* Allows the user to choose 1 option per question */
        MULTIPLE_CHOICE("MULTIPLECHOICE");  /* Allows user to choose more than 1 option per question */

        /**
         * toString returns the string form without underscores, so SINGLE_CHOICE gives
         * "SINGLECHOICE" and MULTIPLE_CHOICE gives "MULTIPLECHOICE".
         */
        override fun toString(): String {
            return value
        }

        constructor(value: String) {
            this.value = value
        }

        private val value: String
    }

    companion object {
        /* Constants */
        private const val SEPARATOR = "[WIT]"

        private const val SEMICOLON = ";"

        private const val DEFAULT = "(Não respondido)"
    }
}
