package com.tallalix.updateself.update;

interface IProgressObserver {
    void update(int progress, int max);
    void finished(int res);
}
