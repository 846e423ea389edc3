/**
 * Plays one animated sprite from shared frame tables. setFrameTables supplies the data, reset
 * starts playback, update or updateAt picks a sequence and advances its frame timer, and paint
 * draws the current frame's parts through BattleCanvas. Each frame is built from the parts of one
 * block. A mirroring flag from the frame and one from the sequence are combined with each part's
 * own flag before drawing. The tables must be set before isSequenceEnd, advanceStep or paint read
 * them.
 */
public final class SpritePlayer {
    /**
     * Five shorts per frame of a sequence, starting at frame times five: x offset, y offset,
     * duration in ticks, mirroring flag, block index.
     */
    private short[][] frameData;
    /**
     * Per sequence: [0] is the frame count and [1] a mirroring flag OR'd into every frame's flag.
     */
    private short[][] frameCounts;
    public short currentFrame;
    public short currentStep;
    /**
     * Six bytes per part of a block; bytes 1 to 5 hold image index, partRects row, part flag, x
     * and y.
     */
    private byte[][] blockIndices;
    /**
     * Per block: part count, width and height.
     */
    private short[][] blockInfo;
    /**
     * Source rectangle in the image: x, y, width, height.
     */
    private short[][] partRects;
    public int sequence;
    public int lastSequence;
    public boolean playing;
    private int tickCount;
    public int posX, posY;
    public int lastX, lastY;
    public byte mirrorX, mirrorY;
    public short extraData;
    public int cycleCount;
    public int totalCycles;
    public byte speed;
    public boolean looped;
    public boolean finished;
    public int frameDelay;
    public boolean paused;
    public int layer;
    public byte delay;
    public byte anchorX, anchorY;
    public byte direction;
    public byte stepCounter;
    public byte flags;
    public short[] frameTimes;
    public byte[] frameSteps;

	
    public final void setFrameTables(short[][] frameData, short[][] frameCounts,
			byte[][] blockIndices, short[][] blockInfo, short[][] partRects) {
		this.frameData = frameData;
		this.frameCounts = frameCounts;
		this.blockIndices = blockIndices;
		this.blockInfo = blockInfo;
		this.partRects = partRects;
	}

	/**
	 * Starts at sequence 0 with frame, step and tick at 0; loop becomes looped, which paint checks
	 * before drawing anything.
	 */
	public final void reset(boolean loop, int speed, int layer, int anchorX, int anchorY) {
		this.playing = true;
		this.sequence = 0;
		this.lastSequence = 0;
		this.looped = loop;
		this.speed = (byte) speed;
		this.layer = layer;
		this.anchorX = (byte) anchorX;
		this.anchorY = (byte) anchorY;
		this.frameSteps = new byte[5];
		this.stepCounter = 0;
		this.delay = 10;
		this.direction = -1;
		this.finished = false;
		this.resetState();
	}

	
    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.lastX = x;
        this.lastY = y;
    }

    public final void setTransform(final int x, final int y, final int mirrorX, final int mirrorY, final int direction) {
        posX = x;
        posY = y;
        this.mirrorX = (byte)mirrorX;
        this.mirrorY = (byte)mirrorY;
        extraData = (short)direction;
        lastX = x;
        lastY = y;
    }

    /**
     * tickCount is left as it is, so the restored frame keeps its current tick count.
     */
    public final void setFrame(final short frame, final short step) {
        currentFrame = frame;
        currentStep = step;
    }

    public final boolean isSequenceEnd() {
        return isSequenceEnd(this.sequence);
    }

    /**
     * True on the last frame when tickCount is one below that frame's duration, so the next
     * advanceStep resets tickCount and wraps currentStep to 0; with 4 frames of duration 3 that is
     * frame 3 with tickCount 2.
     */
    public final boolean isSequenceEnd(final int seq) {
        return currentFrame == frameCounts[seq][0] - 1 && this.tickCount == (frameData[seq][(this.currentFrame << 2) + this.currentFrame + 2]) - 1;
    }

    private void resetState() {
        currentFrame = 0;
        currentStep = 0;
        tickCount = 0;
    }

    /**
     * currentFrame takes the step chosen on the previous call, so a change of step shows one call
     * later. tickCount counts calls on the frame; at the frame's duration it restarts and
     * currentStep moves on. The post-increment compares the old step: with 3 frames, step 2 gives
     * 0 and step 1 gives 2.
     */
    public final void advanceStep(final int animId) {
        currentFrame = currentStep;
        if (++tickCount >= frameData[animId][(currentFrame << 2) + currentFrame + 2]) {
            tickCount = 0;
            currentStep = (currentStep++ >= frameCounts[animId][0] - 1) ? 0 : currentStep;
        }
    }
    
    public final void update(final int animId, final boolean isWalking) {
    	updateAt(posX, posY, animId, isWalking);
    }

    /**
     * A change of sequence restarts frame, step and tick at 0 before any advance; the step
     * advances only while isWalking is true, but the position is always set.
     */
    public final void updateAt(final int x, final int y, final int animId, final boolean isWalking) {
    	this.playing = isWalking;
        this.sequence = animId;
        if (this.lastSequence != sequence) {
            resetState();
            this.lastSequence = sequence;
        }
        setPosition(x, y);
        if (this.playing) {
            advanceStep(sequence);
        }
    }
    
    /**
     * looped gates all drawing here; frame wrapping in advanceStep does not depend on it. viewX
     * and viewY are subtracted from posX and posY to get screen positions.
     */
    public final void paint(final int viewX, final int viewY) {
        if (!this.looped) {
            return;
        }

		final short frame = currentFrame;
		final int animRow = (frame << 2) + frame;
        final short frameOffX = frameData[sequence][animRow + 0];
        final short frameOffY = frameData[sequence][animRow + 1];
        final short blockId = frameData[sequence][animRow + 4];
        // The frame's and the sequence's flags are OR'd, so 1 and 2 give 3.
        int transform = frameData[sequence][animRow + 3] | frameCounts[sequence][1];
        final byte[] parts = blockIndices[blockId];
        final short[] blockBounds = blockInfo[blockId];
        final short blockFrameCount = blockBounds[0];
        final short blockWidth = blockBounds[1];
        final short blockHeight = blockBounds[2];
        
        // kept across parts: an unknown transform reuses the previous part's value
        int effectParam = 0;
        for (int i = 0, partOffset = 0; i < blockFrameCount; i++) {
            // Six bytes per part: i times 4 plus i times 2.
            partOffset = (i << 2) + (i << 1);
            final byte imageIndex = parts[partOffset + 1];
            final byte spriteId = parts[partOffset + 2];
            final byte partTransform = parts[partOffset + 3];
            final byte destX = parts[partOffset + 4];
            byte destY = parts[partOffset + 5];
            final short srcX = partRects[spriteId][0];
            final short srcY = partRects[spriteId][1];
            final short srcW = partRects[spriteId][2];
            final short srcH = partRects[spriteId][3];
            int dpX = destX;
            int dpY = destY;
            // Flags 1, 2 and 3 mirror the part's place inside the block; with blockWidth 32, destX
            // 4 and srcW 8, flag 1 puts the part at x 20.
            switch (transform) {
                case 1:
                    dpX = blockWidth - destX - srcW;
                    break;

                case 2:
                    dpY = blockHeight - destY - srcH;
                    break;

                case 3:
                    dpX = blockWidth - destX - srcW;
                    dpY = blockHeight - destY - srcH;
                    break;
            }
            dpX += (posX - viewX + frameOffX);
            dpY += (posY - viewY + frameOffY);

            // Parts lying wholly outside a 240 by 320 area starting at 0, 0 are skipped.
            if (dpX >= 240 || dpY >= 320 || dpX + srcW <= 0 || dpY + srcH <= 0) {
                continue;
            }
            // Equal flags cancel to 0, if either is 0 the other is used, otherwise the part's flag
            // wins: frame 1 with part 1 gives 0, frame 0 with part 2 gives 2, frame 1 with part 3
            // gives 3.
            int drawTransform = 0;
            if (transform == partTransform) {
                drawTransform = 0;
            } else if (transform == 0 || partTransform == 0) {
                drawTransform = transform + partTransform;
            } else {
                drawTransform = partTransform;
            }
            
            switch (drawTransform) {
                case 0:
                    effectParam = 0;
                    break;

                case 1:
                    effectParam = 0x2000;
                    break;

                case 2:
                    effectParam = 0x4000;
                    break;

                case 3:
                    effectParam = 0xB4;
                    break;
            }
            BattleCanvas.drawClipped(BattleCanvas.images[imageIndex], srcX, srcY, srcW, srcH, dpX, dpY, effectParam);
        }
    }
}
