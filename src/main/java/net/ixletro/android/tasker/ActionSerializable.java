package net.ixletro.android.tasker;

/**
 * An item that packs itself into PackedData. Implementors name the packing method differently
 * (packState, serialize, toBundle, ...); each is one method here, so every name reaches the one
 * that the class overrides. An implementor must override at least one of them.
 */
public interface ActionSerializable {

	default PackedData pack(int flags) { return packState(flags); }

	default PackedData packState(int flags) { return serialize(flags); }

	default PackedData serialize(int flags) { return toBundle(flags); }

	default PackedData toBundle(int flags) { return toXml(flags); }

	default PackedData toXml(int flags) { return toXmlNode(flags); }

	default PackedData toXmlNode(int flags) { return toPacked(flags); }

	default PackedData toPacked(int flags) { return toStorable(flags); }

	default PackedData toStorable(int flags) { return toPackedData(flags); }

	default PackedData toPackedData(int flags) { return toData(flags); }

	default PackedData toData(int flags) { return pack(flags); }
}
