package pt.aldalor.mafra_experience.social_feed

import androidx.fragment.app.Fragment

/** Referenced by type only (MainActivity's checks); nothing starts it. */
class SocialFeed : Fragment()
