package resources

import app.payment.ResourceProvider

/** The payment SDK's resources: its strings, images, colours and themes. */
class ResourceSet(
    val stringResources: ResourceProvider,
    val imageResources: ResourceProvider,
    val colorResources: ResourceProvider,
    val themeResources: ResourceProvider,
)
