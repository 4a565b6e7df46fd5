package village.dog.play

import village.dog.DogBehavior

/** A game on the dog's walk: it plays with [toy] once, then the walk goes on. */
abstract class DogPlayScene(private val toy: String) : DogBehavior("dog_play_$toy") {
    override fun onStart() {
        super.onStart()
        playAnimation("play/$toy")
        endActivity()
    }
}

class DogPlayBallScene : DogPlayScene("ball")

class DogPlayStickScene : DogPlayScene("stick")

class DogPlayToyScene : DogPlayScene("toy")
