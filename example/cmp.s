        ADDI   R3, R0, 3
        CMPLTI R2, R3, 5
        PUTINT R2
        ADDI   R3, R0, -1
        CMPLTUI R2, R3, 5
        PUTINT R2
        CMPGEUI R2, R3, 0x5
        PUTINT R2
        STOP
