package app.landscape2

import logging.Log
import id.LandscapeContext
import rs.core.file.UrlUtil

object LandscapeFactory {

    @JvmStatic
    fun create(context: LandscapeContext, landscapeId: String): LandscapeLoadTask2 {
        var id = landscapeId
        // Ids containing "#" are rejected and logged.
        if(id.contains("#"))  {
            Log.putString("landscapeId", id)
            throw IllegalArgumentException("unexpected landscape id")
        }
        context.options.id = landscapeId
        val loadTask: LandscapeLoadTask2
        if (id.startsWith("/")) {
            // A path is loaded as a photo landscape from a file url
            id = "file://" + id
            loadTask = PhotoLandscapeLoadTask(context, id)
        } else if (UrlUtil.isUrl(id)) {
            loadTask = PhotoLandscapeLoadTask(context, id)
        } else {
            // Any other plain id is loaded as a regular landscape.
            loadTask = LandscapeLoadTask(context, id)
        }
        return loadTask
    }
}
