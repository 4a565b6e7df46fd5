package village.dog.eat

/** The walk's treat: the dog eats a sausage, the tree's eating scene. */
typealias DogEatSubScene = village.dog.GrandpaEatScene
