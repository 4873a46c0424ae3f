# Training script of the Keras Sequential operator. The operator fills in the var_ placeholders and the paths
# (path_to_...) before it runs the script; rm_main gets the training set and, where connected, the validation set as
# pandas DataFrames (the label column is the target, all others are features) and returns the trained model (bytes of
# a .keras file). It writes the summary, the graph, the weights (one CSV per weight array) and the history (CSV).
import inspect
import io
import os
import tempfile

import numpy as np
import keras
from keras.layers import *
from keras.models import Sequential
from keras import callbacks as _callbacks
from keras import optimizers as _optimizers


def _accepting(cls, renamed=None):
    """Makes cls from the arguments it accepts (older names renamed), so that older layer, optimizer and callback
    arguments do not fail; a learning rate decay becomes an inverse time decay schedule."""
    names = set(inspect.signature(cls.__init__).parameters)
    renamed = renamed or {}

    def make(*args, **kwargs):
        kwargs = {renamed.get(k, k): v for k, v in kwargs.items()}
        decay = kwargs.pop('decay', 0) or 0
        if decay and 'learning_rate' in names:
            kwargs['learning_rate'] = _optimizers.schedules.InverseTimeDecay(kwargs.get('learning_rate', 0.01), 1, decay)
        return cls(*args, **{k: v for k, v in kwargs.items() if k in names})
    return make


for _name in ['SGD', 'RMSprop', 'Adagrad', 'Adadelta', 'Adam', 'Adamax', 'Nadam']:
    globals()[_name] = _accepting(getattr(_optimizers, _name), {'lr': 'learning_rate'})
for _name in ['ProgbarLogger', 'ModelCheckpoint', 'EarlyStopping', 'RemoteMonitor', 'LearningRateScheduler',
              'TensorBoard', 'ReduceLROnPlateau', 'CSVLogger']:
    globals()[_name] = _accepting(getattr(_callbacks, _name), {'epsilon': 'min_delta'})
for _name in ['SimpleRNN', 'GRU', 'LSTM']:
    globals()[_name] = _accepting(getattr(keras.layers, _name))


def _split(data):
    roles = data.attrs.get('roles', {})
    labels = [c for c in data.columns if roles.get(c) == 'label']
    features = data[[c for c in data.columns if not roles.get(c)]]
    x = features.to_numpy(dtype='float32')
    y = data[labels].to_numpy(dtype='float32') if labels else x
    return x, y


def rm_main(data, validation=None):
    if var_fix_seed:
        keras.utils.set_random_seed(var_random_seed)
    input_shape = var_input_shape
    model = Sequential([keras.Input(shape=input_shape),
        var_layers
    ])
    metrics = [m for m in "var_metrics".split("\x1e") if m] if var_use_metric else []
    model.compile(loss='var_loss', optimizer=var_optimizer, metrics=metrics)
    callbacks = [eval(c) for c in """var_callbacks""".split("\x1e") if c.strip()]
    x, y = _split(data)
    history = model.fit(x, y, epochs=var_epochs, batch_size=var_batch_size, verbose=var_verbose,
                        callbacks=callbacks, validation_split=var_validation_split, shuffle=var_shuffle,
                        validation_data=_split(validation) if validation is not None else None)

    lines = []
    model.summary(print_fn=lambda line, **kwargs: lines.append(line))
    with open('path_to_summary', 'w') as f:
        f.write('\n'.join(lines))
    try:
        keras.utils.plot_model(model, to_file='path_to_graph', show_shapes=True)
    except Exception as e:
        print('No graph of the model: %s' % e)
    os.makedirs('path_to_weights', exist_ok=True)
    for layer in model.layers:
        for i, weights in enumerate(layer.get_weights()):
            np.savetxt(os.path.join('path_to_weights', '%s_%d.csv' % (layer.name, i)),
                       np.atleast_2d(weights).reshape(np.atleast_2d(weights).shape[0], -1), delimiter=',')
    with open('path_to_training_history', 'w') as f:
        names = list(history.history)
        f.write(','.join(['epoch'] + names) + '\n')
        for epoch in range(len(history.epoch)):
            f.write(','.join([str(epoch + 1)] + [repr(float(history.history[n][epoch])) for n in names]) + '\n')

    file = os.path.join(tempfile.mkdtemp(), 'model.keras')
    model.save(file)
    with open(file, 'rb') as f:
        return f.read()
