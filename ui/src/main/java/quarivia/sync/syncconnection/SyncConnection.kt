package quarivia.sync.syncconnection

import java.nio.file.Path
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A local folder kept in sync with the folder [spaceDir] of the space [spaceId]; [selection] tells
 * which files take part.
 */
@Serializable
data class SyncConnection(
    val id: Int,
    @Serializable(with = PathSerializer::class) val localDir: Path,
    val spaceDir: String,
    val selection: String,
    val spaceId: Int,
    val enabled: Boolean,
)

object PathSerializer : KSerializer<Path> {
    override val descriptor = PrimitiveSerialDescriptor("Path", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: Path) = encoder.encodeString(value.toString())
    override fun deserialize(decoder: Decoder): Path = Path.of(decoder.decodeString())
}
