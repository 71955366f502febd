// Stand-in for Iris's BlockSensitiveBufferBuilder: the two calls the stale handler makes.
package net.irisshaders.iris.vertices;

public interface BlockSensitiveBufferBuilder {
    void endBlock();

    void beginBlock(int block, byte type, byte light, int x, int y, int z);
}
