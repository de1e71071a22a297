package app.garlerex.keyboard.ui

/** Phases of the onboarding flow, in order. */
internal enum class OnboardingStage { Trust, GetStarted, Guide, Shell }
