import pandas as pd
from sklearn.tree import DecisionTreeClassifier


# rm_train gets the features (DataFrame), the label (Series), any extra inputs and the parameters (dict), and returns
# the model (and one result per extra output port).
def rm_train(X, y, parameters):
    return DecisionTreeClassifier(**parameters).fit(X, y)


# rm_apply gets the features and the model, and returns the predictions (and a table of confidences, one column per
# class).
def rm_apply(X, model):
    prediction = pd.DataFrame({'prediction': model.predict(X)})
    confidences = pd.DataFrame(model.predict_proba(X), columns=[str(c) for c in model.classes_])
    return prediction, confidences
