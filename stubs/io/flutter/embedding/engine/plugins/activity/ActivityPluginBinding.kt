// Stand-in for the Flutter engine's embedding API: the engine is a host program that no registry serves.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

class ActivityPluginBinding(val activity: Activity)
