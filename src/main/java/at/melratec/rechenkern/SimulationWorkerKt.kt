@file:JvmName("SimulationWorkerKt")

package at.melratec.rechenkern

/**
 * Arrays are copied with copyOf, and the model and matrices through their own copy functions.
 */
fun DescriptorReduction.deepCopy() = copy(
    model = model.deepCopy(),
    mass = mass.copy(),
    stiffness = stiffness.copy(),
    forcing = forcing.copyOf(),
    reconstruction = reconstruction.copy(),
    offset = offset.copyOf(),
    initial = initial.copyOf(),
    staticNull = staticNull.copy()
)
