package partners

import grandpa.ActorSceneBase

/**
 * Scene the partner runs beside grandpa: it plays the commands given to it and waits whenever it has none left.
 */
class PartnerScene : ActorSceneBase("partner_scene") {
    fun isWaiting(): Boolean = commandProcessor.isQueueEmpty() && commandProcessor.getCurrent().isFinished()
}
