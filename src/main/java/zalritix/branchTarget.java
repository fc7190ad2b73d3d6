package zalritix;

/**
 * Pairs a label not yet defined with the address of the instruction that named it, so the label
 * can be looked up once it is known.
 */
class branchTarget {
	
	  //-------------------------------------------------------------------
	  // class branchTarget
	  // Hold target of a branch or jump for later resolution, if 
	  // it is not known at the time at which it is read.
	  //-------------------------------------------------------------------

        private String thisTarget;
        private int thisInstAddr;

        branchTarget(String target, int instAddr) {
            thisTarget = target;
            thisInstAddr = instAddr;
        }

        String getTarget() { return thisTarget; }
        int getInstAddr() { return thisInstAddr; }
   }
