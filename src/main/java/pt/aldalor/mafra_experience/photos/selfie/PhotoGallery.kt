package pt.aldalor.mafra_experience.photos.selfie

import androidx.fragment.app.Fragment

/** Referenced by type only (MainActivity's checks); nothing starts it. */
class PhotoGallery : Fragment()
