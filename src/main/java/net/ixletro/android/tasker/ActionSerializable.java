package net.ixletro.android.tasker;

/**
 * An item that packs itself into PackedData. Implementors and callers name the one packing method
 * differently (pack, packState, serialize, toBundle, ...); each name calls the next in a ring, so
 * any name reaches the one that the class overrides. An implementor overrides at least one.
 */
public interface ActionSerializable {

	default PackedData pack(int flags) { return packState(flags); }

	default PackedData packState(int flags) { return serialize(flags); }

	default PackedData serialize(int flags) { return serialise(flags); }

	default PackedData serialise(int flags) { return toBundle(flags); }

	default PackedData toBundle(int flags) { return toXml(flags); }

	default PackedData toXml(int flags) { return toXmlNode(flags); }

	default PackedData toXmlNode(int flags) { return toPacked(flags); }

	default PackedData toPacked(int flags) { return toStorable(flags); }

	default PackedData toStorable(int flags) { return toPackedData(flags); }

	default PackedData toPackedData(int flags) { return toData(flags); }

	default PackedData toData(int flags) { return pack(flags); }
}
