#!/usr/bin/env python3
"""Writes a plain placeholder PNG: one solid shape (circle, square or triangle) in one colour.
Usage: placeholder.py OUT.png SIZE SHAPE RRGGBB"""
import struct, sys, zlib

out, size, shape, colour = sys.argv[1], int(sys.argv[2]), sys.argv[3], sys.argv[4]
r, g, b = (int(colour[i:i + 2], 16) for i in (0, 2, 4))
rows = []
for y in range(size):
    row = bytearray([0])
    for x in range(size):
        c = size / 2
        if shape == "circle":
            inside = (x - c + .5) ** 2 + (y - c + .5) ** 2 <= (c - 1) ** 2
        elif shape == "triangle":  # points left, like a back arrow
            inside = abs(y - c + .5) <= (x + 1) / 2
        else:
            inside = True
        row += bytes([r, g, b, 255 if inside else 0])
    rows.append(bytes(row))
def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
png = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 6, 0, 0, 0))
png += chunk(b"IDAT", zlib.compress(b"".join(rows))) + chunk(b"IEND", b"")
open(out, "wb").write(png)
