package uk.co.dorvifen.fabricmobile.devapp

/**
 * The storefront's local broadcasts, handed to its intent actions (IntentBundleAction and the
 * others), which send none of their own yet.
 */
class Broadcasts
