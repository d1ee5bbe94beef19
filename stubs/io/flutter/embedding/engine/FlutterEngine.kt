// Stand-in for the Flutter engine's embedding API: the engine is a host program that no registry serves.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
